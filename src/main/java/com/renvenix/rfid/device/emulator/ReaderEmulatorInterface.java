package com.renvenix.rfid.device.emulator;

/**
 * 리더 에뮬레이터 기본 동작 정의 인터페이스
 * <p>
 * 설명 : <br>
 * - 이 인터페이스를 구현하여 리더 에뮬레이터를 정의한다.<br>
 * 
 *
 */
public interface ReaderEmulatorInterface extends Runnable{

    /**
     * 에뮬레이터 이벤트 수신자를 설정한다.
     *
     * @param readerEmulatorIO 리더 에뮬레이터 이벤트 수신자 인터페이스
     */
    void setReaderEmulatorIO(ReaderEmulatorIO readerEmulatorIO);

    /**
     * 에뮬레이터를 온 한다.
     */
    void on();

    /**
     * 에뮬레이터를 오프 한다.
     */
    void off();

    /**
     * 에뮬레이터를 일시중지 한다.
     */
    void readerPause();

    /**
     * 에뮬레이터를 중지 해제 한다.
     */
    void readerResume();

    /**
     * 에뮬레이터가 동작하고 있는지 상태를 가져온다.
     *
     * @return true 동작중 false 동작중이 아닐 때
     */
    boolean nowOn();

}
