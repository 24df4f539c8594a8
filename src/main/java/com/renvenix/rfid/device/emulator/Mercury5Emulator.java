/*
 * Emulates a second reader protocol over TCP with the same worker design as Intermec5Emulator.
 * on() starts a thread whose run() serves one client at a time, logs that client's first message,
 * then sends a batch of pipe-separated tag lines every report period until the link fails or
 * readerOn is cleared. The control methods and the worker share the isRun and readerOn flags plus
 * static counters shown in EmulatorManager labels. setReaderEmulatorIO must receive an
 * EmulatorManager before the thread starts.
 */
package com.renvenix.rfid.device.emulator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

/**
 * MERCURY5 리더 에뮬레이터 클래스
 * <p>
 * 설명 : EmulatorManager 클래스의 jLabelReportCount 레이블에 태그리포트 횟수를 보고한다.
 * 
 *
 */
public class Mercury5Emulator extends Thread implements Shutdown, ReaderEmulatorInterface {

    /**
     * Listening port, bound by the constructor and rebound by on() if the server socket was
     * closed.
     */
    public int port;

    /** 포즈 명령을 수신 여부 */
    public boolean isPaused  = false;

    /** 리더 태그 수집 진행 여부 */
    public boolean isRun  = false;

    /** 리더 상태 정보*/
    public boolean readerOn = true;

    /**
     * Receiver for log lines. run() casts it to EmulatorManager for the spinner and labels, so
     * another implementation fails with ClassCastException.
     */
    private ReaderEmulatorIO readerEmulatorIO;

    /** 태그 리포트 횟수  */
    private static long totalCounter = 0;

    /** 태그 정보 수집 횟수  */
    private static long tagReportCounter = 0;

    /**
     * Kept as fields so that shutdown() and off() can close the current connection from another
     * thread, which makes a blocked read or write throw.
     */
    private InputStream readFromClientStream 		   = null;
    private OutputStream writeToClientStream  		   = null;
    private Socket s							   	   = null;
    /**
     * Bound in the constructor, so a busy port fails there with IOException. Closing it makes
     * accept() throw, which lets the outer loop see readerOn false.
     */
    private ServerSocket ss   					 	   = null;

    /**
     * Mercury5Emulator 생성자
     * 
     * @param port 포트
     * @throws IOException 소켓 I/O 오류
     */
    public Mercury5Emulator(int port) throws IOException {
        this.port = port;

        ss = new ServerSocket(this.port);
    }

    /**
     * 가상 태그 정보를 접속한 클라이언트에게 전달한다.
     */
    public void run() {

        // Read once per thread. The same value appears as repeat= in the logged query text, and
        // spinner changes only reach threads started later.
        int reportPeriod = (Integer) ((EmulatorManager) readerEmulatorIO).jSpinnerReportPeriod.getValue();

        try {
            // This text is only logged, not sent to the client. Its column list gives the field
            // order used by each report line below.
            readerEmulatorIO.printTagInfo(" DECLARE query1 CURSOR FOR SELECT read_count, protocol_id, antenna_id, timestamp, dspmicros, id "+
                    " FROM tag_id "+
                    " SET time_out = 50; \n"+
                    " SET auto query1 = ON, repeat=" + reportPeriod + "; \n"+
                    " FETCH query1; \n" +
                    " 질의를 수행 합니다.");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        while(readerOn) {
            try {
                // Blocks until a client connects. Only one client is served at a time.
                s = ss.accept();

                readFromClientStream  = s.getInputStream();
                writeToClientStream = s.getOutputStream();

                Random random = new Random();
                boolean initClientMsg = true;
                String clientMsg = null;

                try {
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;

                    // Serves this client until readerOn goes false or an I/O call throws, such as
                    // after a disconnect or after off() closes the streams. The finally block then
                    // releases the connection.
                    while(readerOn) {

                        //리더 일시정지 상태인가?
                        if(!isRun) {
                            try {
                                // While paused the loop polls every 500 ms, so the client stays
                                // connected but gets no reports.
                                Thread.sleep(500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            continue;
                        }

                        /*********************************************
                         * 클라이언트 수신부
                         *********************************************/
                        if(initClientMsg) {
                            // Only the first message is read, and it is only logged. read blocks
                            // until data arrives, and a -1 at end of stream skips the log but
                            // still clears the flag.
                            bytesRead = readFromClientStream.read(buffer);
                            if(bytesRead > 0) {
                                clientMsg = new String(buffer, 0, bytesRead);
                                readerEmulatorIO.printTagInfo(this.getName() + " " + port + "Received String : " + clientMsg);
                            }
                            initClientMsg = false;
                        }

                        /*********************************************
                         * 클라이언트 송신부
                         *********************************************/
                        String timestamp = String.valueOf(System.currentTimeMillis() * 1000);
                        // Turns epoch microseconds into seconds with a fraction by splitting after
                        // the first ten digits. For example, 1234567890123 ms gives
                        // 1234567890123000 and then 1234567890.123000. The split equals whole
                        // seconds while epoch seconds have ten digits.
                        timestamp = timestamp.substring(0 ,10) + "." + timestamp.substring(10);

                        // Fields follow the query columns: read count 1 to 20, a fixed protocol
                        // number, antenna 1 to 4, timestamp, 2720 followed by one digit, and a
                        // fixed tag id. Only epc1 draws that digit from 0 to 8. The other lines
                        // draw it from 1 to 4.
                        String epc1       = random.nextInt(20) + 1 + "|" + "1|" + (random.nextInt(4) + 1) + "|" + timestamp + "|" + "2720" + random.nextInt(9)       + "|" + "0xE70EA5A5000000000610162041291\n";
                        String iso18k     = random.nextInt(20) + 1 + "|" + "8|" + (random.nextInt(4) + 1) + "|" + timestamp + "|" + "2720" + (random.nextInt(4) + 1) + "|" + "0xEF040200009A26DC34F5\n"                    ;
                        String epc0_1     = random.nextInt(20) + 1 + "|" + "9|" + (random.nextInt(4) + 1) + "|" + timestamp + "|" + "2720" + (random.nextInt(4) + 1) + "|" + "0xAAA12345678912306C64\n"                ;
                        String epc0_2     = random.nextInt(20) + 1 + "|" + "9|" + (random.nextInt(4) + 1) + "|" + timestamp + "|" + "2720" + (random.nextInt(4) + 1) + "|" + "0x03080507A8020010001AEA3791D6\n"        ;
                        String gen2       = random.nextInt(20) + 1 + "|" + "12|" + (random.nextInt(4) + 1) + "|" + timestamp + "|" + "2720" + (random.nextInt(4) + 1) + "|" + "0x300833B2DDD901403505000042E7\n"               ;

                        StringBuffer sBuffer = new StringBuffer();
                        // Each of the five lines is included independently with even odds. All
                        // five are absent in 1 of 32 reports on average, which then writes zero
                        // bytes but still counts in totalCounter.
                        if(random.nextBoolean()) {
                            tagReportCounter+=1;
                            sBuffer.append(epc1);
                        }
                        if(random.nextBoolean()) {
                            tagReportCounter+=1;
                            sBuffer.append(gen2);
                        }
                        if(random.nextBoolean()) {
                            tagReportCounter+=1;
                            sBuffer.append(iso18k);
                        }
                        if(random.nextBoolean()) {
                            tagReportCounter+=1;
                            sBuffer.append(epc0_1);
                        }
                        if(random.nextBoolean()) {
                            tagReportCounter+=1;
                            sBuffer.append(epc0_2);
                        }

                        // No terminator is appended. Each line ends with its own newline, and
                        // getBytes uses the platform default charset.
                        byte[] reportBytes = sBuffer.toString().getBytes();
                        writeToClientStream.write(reportBytes, 0, reportBytes.length);
                        writeToClientStream.flush();
                        readerEmulatorIO.printTagInfo(this.getName() + " " + port + " Read Tag Data : \n" + sBuffer.toString());
                        // totalCounter counts reports and tagReportCounter counts lines. Both are
                        // static, so all instances of this class share them and the labels.
                        totalCounter+=1;
                        ((EmulatorManager) readerEmulatorIO).jLabelReportCount.setText("" + totalCounter);
                        ((EmulatorManager) readerEmulatorIO).jLabelTagReportCount.setText("" + tagReportCounter);

                        try {
                            // Waits the report period in milliseconds before building the next
                            // batch.
                            Thread.sleep(reportPeriod);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch(Exception x) {
                    x.printStackTrace();

                } finally {
                    try {
                        if(readFromClientStream != null)
                            readFromClientStream.close();
                        if(writeToClientStream != null)
                            writeToClientStream.close();

                        if(s != null)
                            s.close();

                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }

            try {
                //다음 사용자 요청을 처리할 때까지 잠시 기다린다.
                Thread.sleep((long)(Math.random() * 100));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 리더를 켠다.
     */
    public void on() {

        // Resets the static totals shared by every instance of this class.
        totalCounter = 0;
        tagReportCounter = 0;

        readerOn = true;
        // A second worker is not started while isRun is true. The new Thread wraps this object as
        // a Runnable.
        if(!isRun) {
            isRun = true;

            // Rebinds after shutdown() or off() closed the socket. A bind failure is only printed.
            if(ss == null || ss.isClosed()) {
                try {
                    ss = new ServerSocket(port);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch(Exception e) { e.printStackTrace(); }
            }

            Thread thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * 리더를 중지 한다. <br>
     * 기존 연결이 종료되며 소켓이 닫힌다.
     *
     */
    public boolean shutdown() {

        readerPause();

        // Clearing readerOn after the pause ends both worker loops. The closes below wake a worker
        // blocked in read, write or accept.
        readerOn = false;
        try {
            if(readFromClientStream != null)
                readFromClientStream.close();
            if(writeToClientStream != null)
                writeToClientStream.close();
            if(s != null)
                s.close();
            if(ss != null)
                ss.close();

        } catch (Exception x) {
            x.printStackTrace();
        }

        // Returns true even if a close threw.
        return true;
    }

    /**
     * 에뮬레이터 이벤트 수신자를 설정한다.
     *
     * @param readerEmulatorIO 리더 에뮬레이터 이벤트 수신자 인터페이스
     */
    public void setReaderEmulatorIO(ReaderEmulatorIO readerEmulatorIO) {
        this.readerEmulatorIO = readerEmulatorIO;
        System.out.println(this.readerEmulatorIO);
    }

    /**
     * 리더를 끈다.
     *
     * 설명 : <br>
     * - 리더를 다시 끌 수 있다. <br>
     * - 기존의 연결을 강제로 끊으며 재연결 가능하다. <br>
     * 
     */
    public void off() {
        // Same effect as shutdown() but sets isRun directly and returns nothing.
        isRun = false;
        readerOn = false;
        try {
            if(readFromClientStream != null)
                readFromClientStream.close();
            if(writeToClientStream != null)
                writeToClientStream.close();
            if(s != null)
                s.close();
            if(ss != null)
                ss.close();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * 리더를 일시 중지 한다.
     */
    public void readerPause() {
        // Only clears isRun. The connection stays open and the worker idles.
        isRun = false;
    }

    public void readerResume() {
        // The idle worker picks this up within its 500 ms poll and resumes sending to the same
        // client.
        isRun = true;
    }

    /**
     * 리더가 수집을 진행중인지 아닌지 정보를 가져온다.
     *
     * @return True 리더는 수집을 진행중 or False
     */
    public boolean nowOn() {
        // Reflects isRun only, so it is false while paused even with a client connected.
        return isRun;
    }
}
