package com.renvenix.rfid.device.emulator;

import java.util.TimerTask;

/**
 * 리더 에뮬레이터 태그리포트 측정 및 화면 출력을 수행하는 클래스
 * <p>
 * 설명 : <br>
 * - 일정주기마다 현재 수집되고 있는 태그 정보 횟수를 기록한다.
 * 
 */
public class TagReportsCalcTask extends TimerTask {

    private EmulatorManager manager = null;
    public long startTimeStamp = 0;
    // 생성자
    public TagReportsCalcTask(EmulatorManager manager) {
        this.manager = manager;
    }

    /**
     * 에뮬레이터 리포트에 따른 태그 카운트 정보를 측정 및 출력한다.
     */
    @Override
    public void run() {
        // 시간체크 시작
        try {
            // The first run that sees a report count above 0 starts the clock. Later runs show tag
            // records per whole elapsed second, e.g. 450 records after 9500 ms gives 450 / 9 = 50.
            if(startTimeStamp == 0 && Long.parseLong(manager.jLabelReportCount.getText()) > 0) {
                startTimeStamp = System.currentTimeMillis();
            }
            else if(startTimeStamp > 0 && Long.parseLong(manager.jLabelReportCount.getText()) > 0) {
                manager.jLabelReportCalc.setText((( Long.parseLong(manager.jLabelTagReportCount.getText())) / ( ( System.currentTimeMillis() - startTimeStamp ) / 1000)) + "");
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

}
