package com.renvenix.rfid.device.emulator;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Timer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * 리더 에뮬레이터 메인 화면 클래스
 * <p>
 * 설명 : <br>
 * - 리더 종류, 포트, 리포트 주기를 골라 에뮬레이터를 온/오프/일시중지 한다.<br>
 * - 에뮬레이터가 보고하는 태그 정보와 리포트 횟수를 화면에 출력한다.<br>
 *
 */
public class EmulatorManager extends JFrame implements ReaderEmulatorIO {

    JComboBox<String> jComboBoxReader = new JComboBox<String>(new String[] {"Intermec IF5", "Mercury5"});
    JSpinner jSpinnerPort = new JSpinner(new SpinnerNumberModel(2189, 1, 65535, 1));
    JSpinner jSpinnerReportPeriod = new JSpinner(new SpinnerNumberModel(1000, 1, 60000, 100));
    JButton jButtonOn = new JButton("On");
    JButton jButtonOff = new JButton("Off");
    JButton jButtonPause = new JButton("Pause");
    JLabel jLabelReportCount = new JLabel("0");
    JLabel jLabelTagReportCount = new JLabel("0");
    JLabel jLabelReportCalc = new JLabel("0");
    JTextArea jTextAreaTagInfo = new JTextArea(20, 70);

    /** 동작중인 리더 에뮬레이터 */
    ReaderEmulatorInterface reader = null;

    /** 초당 태그 리포트 측정 작업 */
    TagReportsCalcTask tagReportsCalcTask = new TagReportsCalcTask(this);

    /**
     * EmulatorManager 생성자
     * <p>
     * 설명 : 화면을 구성하고 태그 리포트 측정 작업을 1초마다 실행한다.
     */
    public EmulatorManager() {
        super("RFID Reader Emulator");
        // The "#" format shows the port without grouping, as 2189 rather than 2,189.
        jSpinnerPort.setEditor(new JSpinner.NumberEditor(jSpinnerPort, "#"));

        JPanel jPanelControl = new JPanel();
        jPanelControl.add(jComboBoxReader);
        jPanelControl.add(new JLabel("Port"));
        jPanelControl.add(jSpinnerPort);
        jPanelControl.add(new JLabel("Report period (ms)"));
        jPanelControl.add(jSpinnerReportPeriod);
        jPanelControl.add(jButtonOn);
        jPanelControl.add(jButtonOff);
        jPanelControl.add(jButtonPause);

        JPanel jPanelCount = new JPanel();
        jPanelCount.add(new JLabel("Reports"));
        jPanelCount.add(jLabelReportCount);
        jPanelCount.add(new JLabel("  Tag reports"));
        jPanelCount.add(jLabelTagReportCount);
        jPanelCount.add(new JLabel("  Tags/sec"));
        jPanelCount.add(jLabelReportCalc);

        JPanel jPanelTop = new JPanel(new GridLayout(2, 1));
        jPanelTop.add(jPanelControl);
        jPanelTop.add(jPanelCount);
        getContentPane().add(jPanelTop, BorderLayout.NORTH);
        jTextAreaTagInfo.setEditable(false);
        getContentPane().add(new JScrollPane(jTextAreaTagInfo), BorderLayout.CENTER);

        jButtonOn.addActionListener(e -> jButtonOnActionPerformed());
        jButtonOff.addActionListener(e -> {
            if(reader != null) {
                reader.off();
            }
        });
        jButtonPause.addActionListener(e -> jButtonPauseActionPerformed());

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The listener runs before EXIT_ON_CLOSE ends the JVM, so the reader's shutdown
                // gets a chance to run.
                if(reader != null) {
                    ((Shutdown) reader).shutdown();
                }
            }
        });
        pack();

        // Daemon timer, so it does not keep the JVM alive after the window closes. The first run
        // comes after one second, then one run every second.
        new Timer(true).schedule(tagReportsCalcTask, 1000, 1000);
    }

    // 선택한 리더를 새로 만들어 켠다. 포트를 쓸 수 없으면 로그에 남기고 아무것도 켜지 않는다.
    private void jButtonOnActionPerformed() {
        // Turn off the old reader before building the new one, so the new emulator can bind a port
        // the old one may still hold.
        if(reader != null) {
            reader.off();
        }
        jLabelReportCount.setText("0");
        jLabelTagReportCount.setText("0");
        jLabelReportCalc.setText("0");
        jButtonPause.setText("Pause");
        // Cleared with the labels so the Tags/sec figure starts again from this On.
        tagReportsCalcTask.startTimeStamp = 0;

        int port = (Integer) jSpinnerPort.getValue();
        try {
            // Index 0 is Intermec and any other index is Mercury5. If the constructor throws,
            // reader keeps its previous, already turned-off value, or null if none.
            reader = jComboBoxReader.getSelectedIndex() == 0 ? new Intermec5Emulator(port) : new Mercury5Emulator(port);
        } catch (IOException e) {
            printTagInfo("Port " + port + " : " + e.getMessage());
            return;
        }
        // Set before on() so the first report already has a place to be shown.
        reader.setReaderEmulatorIO(this);
        reader.on();
    }

    // 리더를 일시 중지하거나 다시 시작한다.
    private void jButtonPauseActionPerformed() {
        if(reader == null) {
            return;
        }
        // nowOn() decides between pause and resume, and the button text follows that state.
        if(reader.nowOn()) {
            reader.readerPause();
            jButtonPause.setText("Resume");
        }
        else {
            reader.readerResume();
            jButtonPause.setText("Pause");
        }
    }

    /**
     * 에뮬레이터 서비스를 실행한 결과를 로그 화면에 출력한다.
     *
     * @param tagData 태그 정보 바이트 배열
     */
    public void printTagInfo(byte[] tagData) {
        // Decoded with the platform default charset.
        printTagInfo(new String(tagData));
    }

    /**
     * 에뮬레이터 서비스를 실행한 결과를 로그 화면에 출력한다.
     *
     * @param tagData 태그 정보 문자열
     */
    public void printTagInfo(String tagData) {
        // Called from emulator threads, so the append is moved onto the Swing event thread.
        SwingUtilities.invokeLater(() -> jTextAreaTagInfo.append(tagData + "\n"));
    }

    /**
     * 리더 에뮬레이터 메인 화면을 연다.
     *
     * @param args 사용하지 않음
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new EmulatorManager().setVisible(true));
    }

}
