// Stand-in for SMSSDK's EventHandler: told the result of each SMSSDK request.
package cn.smssdk;

public class EventHandler {

    /** event: SMSSDK.EVENT_*; result: SMSSDK.RESULT_COMPLETE or RESULT_ERROR; data: the result, or a Throwable on error. */
    public void afterEvent(int event, int result, Object data) {
    }
}
