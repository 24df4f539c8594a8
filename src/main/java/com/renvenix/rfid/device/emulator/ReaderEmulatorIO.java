package com.renvenix.rfid.device.emulator;

/**
 * 리더 에뮬레이터 이벤트 수신자 인터페이스
 * <p>
 * 설명 : <br>
 * - 에뮬레이터 이벤트에 반응하는 컴포넌트를 정의할 때 구현한다.<br>
 * 
 *
 */
public interface ReaderEmulatorIO {

    /**
     * 에뮬레이터 서비스를 실행한 결과를 전달한다.
     *
     * @param tagData 태그 정보 바이트 배열
     * @throws Exception 일반 예외
     */
    void printTagInfo(byte[] tagData) throws Exception;

    /**
     * 에뮬레이터 서비스를 실행한 결과를 전달한다.
     *
     * @param tagData 태그 정보 문자열
     * @throws Exception 일반 예외
     */
    void printTagInfo(String tagData) throws Exception;

}
