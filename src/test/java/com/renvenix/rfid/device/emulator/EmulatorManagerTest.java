/*
 * Drives the emulator window from JUnit by setting its fields and clicking its buttons directly.
 * It then talks to the started emulator over a loopback TCP socket and checks the reply text
 * against patterns. Each test gets a fresh window and a port found free in setUp. connect sends a
 * query and keeps the socket in a field so tearDown can close it after turning the reader off.
 * readUntil, reports and waitFor poll socket data or window state until a condition holds, failing
 * on a closed stream, a socket timeout or a six-second deadline.
 */
package com.renvenix.rfid.device.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * EmulatorManager 화면을 통해 리더 에뮬레이터의 동작을 확인하는 테스트 (Xvfb 에서 실행)
 */
public class EmulatorManagerTest {

    /**
     * One Intermec report is zero to two tag lines, each followed by OK, and then the end mark -1,
     * for example "H3A EPCC1G2 5 2 120\nOK\n-1"; group 4, the last number of a tag line, is what
     * the Intermec test reads as milliseconds since On.
     */
    private static final Pattern INTERMEC_REPORT = Pattern.compile("((H[0-9A-F]+ (EPCC1G2|ISO6BG2) \\d+ [1-4] (\\d+)\nOK\n){0,2}-1)+");
    /**
     * Columns follow the query order: read count, protocol id from 1, 8, 9 or 12, antenna 1 to 4,
     * a seconds.microseconds timestamp with the seconds captured in group 2, a 2720x value and a
     * hex id.
     */
    private static final Pattern MERCURY_ROW = Pattern.compile("\\d+\\|(1|8|9|12)\\|[1-4]\\|(\\d{10})\\.\\d{6}\\|2720\\d\\|0x[0-9A-F]+");

    private EmulatorManager manager;
    private int port;
    private Socket socket;

    @Before
    public void setUp() throws IOException {
        manager = new EmulatorManager();
        // Port 0 lets the system pick a free port, and the socket is closed at once so the
        // emulator can bind that port.
        try(ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        manager.jSpinnerPort.setValue(port);
        // A 100 ms period keeps the waits for several reports short.
        manager.jSpinnerReportPeriod.setValue(100);
    }

    @After
    public void tearDown() throws IOException {
        // Turning the reader off releases the port and its threads before the next test.
        if(manager.reader != null) {
            manager.reader.off();
        }
        if(socket != null) {
            socket.close();
        }
        manager.dispose();
    }

    @Test
    public void startOpensMainWindow() throws Exception {
        // main builds its own window on the event thread rather than the one from setUp, so the
        // test looks for it among all frames and disposes it.
        EmulatorManager.main(new String[0]);
        waitFor(() -> {
            for(Frame frame : Frame.getFrames()) {
                if(frame instanceof EmulatorManager && frame.isVisible()) {
                    frame.dispose();
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void intermecReportsTagLinesWithOkAndEndMark() throws Exception {
        manager.jButtonOn.doClick();
        InputStream in = connect("READ EPCID, TAGTYPE, COUNT, ANTENNA, TIMESTAMP\n");
        // Stopping only on a trailing -1 with at least three end marks means the whole text is
        // complete reports that the pattern can match.
        String text = readUntil(in, t -> reports(t) >= 3 && t.endsWith("-1"));

        assertTrue(text, INTERMEC_REPORT.matcher(text).matches());
        Matcher line = Pattern.compile(" (\\d+)\nOK").matcher(text);
        while(line.find()) {
            assertTrue("ms since On: " + line.group(1), Long.parseLong(line.group(1)) < 10000);
        }
        // Counters and the log are updated through invokeLater, so they are polled rather than
        // read once.
        waitFor(() -> Long.parseLong(manager.jLabelReportCount.getText()) >= 3
                && manager.jTextAreaTagInfo.getText().contains("Received String : READ EPCID")
                && manager.jTextAreaTagInfo.getText().contains("Read Tag Data"));
    }

    @Test
    public void mercuryReportsRows() throws Exception {
        manager.jComboBoxReader.setSelectedIndex(1);
        manager.jButtonOn.doClick();
        InputStream in = connect("DECLARE query1 CURSOR FOR SELECT read_count, protocol_id, antenna_id, timestamp, dspmicros, id FROM tag_id;\n");
        // Requiring a final newline means no row is cut off mid-line.
        String text = readUntil(in, t -> t.split("\n").length >= 5 && t.endsWith("\n"));

        for(String row : text.split("\n")) {
            Matcher matcher = MERCURY_ROW.matcher(row);
            assertTrue(row, matcher.matches());
            // The row's seconds must be within 10 of the current epoch seconds.
            assertTrue(row, Math.abs(Long.parseLong(matcher.group(2)) - System.currentTimeMillis() / 1000) < 10);
        }
        waitFor(() -> manager.jTextAreaTagInfo.getText().contains("Received String : DECLARE query1"));
    }

    @Test
    public void reportPeriodIsTheGapReadAtOn() throws Exception {
        manager.jSpinnerReportPeriod.setValue(300);
        manager.jButtonOn.doClick();
        InputStream in = connect("READ EPCID, TAGTYPE, COUNT, ANTENNA, TIMESTAMP\n");
        readUntil(in, t -> reports(t) >= 1);
        // The period is taken when On is pressed: three more reports at 300 ms take about 900 ms,
        // while 5000 ms gaps would hit the 3-second read timeout.
        manager.jSpinnerReportPeriod.setValue(5000);
        long first = System.currentTimeMillis();
        readUntil(in, t -> reports(t) >= 3);
        long gaps = System.currentTimeMillis() - first;

        assertTrue("3 gaps took " + gaps + " ms", gaps > 700 && gaps < 1500);
    }

    @Test
    public void pauseKeepsConnectionAndResumeRestartsReports() throws Exception {
        manager.jButtonOn.doClick();
        InputStream in = connect("READ EPCID, TAGTYPE, COUNT, ANTENNA, TIMESTAMP\n");
        readUntil(in, t -> reports(t) >= 1);

        manager.jButtonPause.doClick();
        assertEquals("Resume", manager.jButtonPause.getText());
        Thread.sleep(300);
        // Bytes sent before the pause took effect are discarded so that only output produced while
        // paused can be read.
        in.skip(in.available());
        socket.setSoTimeout(800);
        try {
            // Any byte within 800 ms fails the test; the timeout is the expected outcome.
            fail("report while paused: " + in.read());
        } catch(SocketTimeoutException expected) {
        }

        manager.jButtonPause.doClick();
        assertEquals("Pause", manager.jButtonPause.getText());
        socket.setSoTimeout(3000);
        readUntil(in, t -> reports(t) >= 1);
    }

    @Test
    public void offClosesConnectionAndPortAndOnStartsAgain() throws Exception {
        for(int type = 0; type < 2; type++) {
            manager.jComboBoxReader.setSelectedIndex(type);
            manager.jButtonOn.doClick();
            InputStream in = connect("READ EPCID, TAGTYPE, COUNT, ANTENNA, TIMESTAMP\n");
            readUntil(in, t -> !t.isEmpty());

            manager.jButtonOff.doClick();
            try {
                // Reads until the emulator closes the connection; a reset is accepted as closed
                // too.
                while(in.read() >= 0) {
                }
            } catch(IOException closed) {
            }
            try {
                // A refused connection shows the listening socket itself is closed, not just the
                // client connection.
                new Socket("127.0.0.1", port).close();
                fail("port still open after Off");
            } catch(ConnectException expected) {
            }
            // Matches both emulator classes by their common name suffix, waiting until no thread
            // is inside their run methods.
            waitFor(EmulatorManagerTest::readerThreadsEnded);

            // 같은 리더를 다시 켜도 클라이언트가 접속할 수 있다.
            manager.reader.on();
            readUntil(connect("READ EPCID, TAGTYPE, COUNT, ANTENNA, TIMESTAMP\n"), t -> !t.isEmpty());
            manager.reader.off();
        }

        manager.jButtonOn.doClick();
        readUntil(connect("READ EPCID, TAGTYPE, COUNT, ANTENNA, TIMESTAMP\n"), t -> !t.isEmpty());
    }

    @Test
    public void tagsPerSecondShownAndResetAtOn() throws Exception {
        manager.jButtonOn.doClick();
        connect("READ EPCID, TAGTYPE, COUNT, ANTENNA, TIMESTAMP\n");
        // The rate label is set by the one-second timer task, so it is polled.
        waitFor(() -> Long.parseLong(manager.jLabelReportCalc.getText()) > 0);

        manager.jButtonOn.doClick();
        assertEquals("0", manager.jLabelReportCalc.getText());
        assertEquals("0", manager.jLabelReportCount.getText());
        // On must reset the rate task's start time as well as the labels.
        assertEquals(0, manager.tagReportsCalcTask.startTimeStamp);
    }

    @Test
    public void takenPortIsLoggedAndStartsNothing() throws Exception {
        // Holding the port makes the emulator constructor throw, so the reader is never assigned;
        // after the port is released, On must work again.
        try(ServerSocket taken = new ServerSocket(port)) {
            manager.jButtonOn.doClick();
            assertNull(manager.reader);
            waitFor(() -> manager.jTextAreaTagInfo.getText().contains("Port " + port + " : "));
        }
        manager.jButtonOn.doClick();
        readUntil(connect("READ EPCID, TAGTYPE, COUNT, ANTENNA, TIMESTAMP\n"), t -> reports(t) >= 1);
    }

    private InputStream connect(String query) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // A 3-second timeout turns a silent emulator into a SocketTimeoutException instead of a
        // hang.
        socket.setSoTimeout(3000);
        socket.getOutputStream().write(query.getBytes());
        return socket.getInputStream();
    }

    private static String readUntil(InputStream in, Predicate<String> done) throws IOException {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[1024];
        // The condition is checked before each read, so text that already satisfies it returns
        // without blocking.
        while(!done.test(text.toString())) {
            int count = in.read(buffer);
            if(count < 0) {
                fail("connection closed after: " + text);
            }
            text.append(new String(buffer, 0, count));
        }
        return text.toString();
    }

    private static int reports(String text) {
        // Limit -1 keeps trailing empty pieces, so pieces minus one counts every -1: "x-1y-1"
        // splits into 3 pieces, giving 2.
        return text.split("-1", -1).length - 1;
    }

    private static boolean readerThreadsEnded() {
        for(StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for(StackTraceElement frame : stack) {
                if(frame.getClassName().endsWith("5Emulator") && frame.getMethodName().equals("run")) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails the test once six seconds pass without the condition
        // holding.
        long end = System.currentTimeMillis() + 6000;
        while(!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
