package fr.norroto.library.error;

/**
 * Shared result codes for network and device operations; methods return one of these instead of
 * throwing.
 */
public class Error {
    /**
     * WAIT is the only value that is not a final outcome; every other value ends the operation.
     */
    public enum RET{
        WAIT,                           //... still waiting for the answer
        OK,                             //command successfully sent and answer correctly received
        TIMEOUT,                        //command successfully sent and answer not received in time
        ERROR,                          //command/answer ko
        NO_DATA,                        //no data collected
        NO_NETWORK,                     //TCP/UDP is disconnected
        CONNECTION_CLOSED,              //connection has closed unexpectedly
        IDENTIFICATION_FAILED,          //eBo connection identification failed
        PHOTO_NOT_SHOT,                 //no photo has been shot at the given position
        INCOMPATIBLE_APPLICATION,       //the trying connection eBo application is not maintained anymore
        STREAM_NOT_EXIST,               //cannot watch or listening a none existing stream
        STREAM_NO_RIGHTS,               //cannot watch or listening a stream because of non sufficient rights
        STREAM_CAMERA_DISCONNECTED,     //cannot watch or listening a stream because camera is disconnected
    }
}
