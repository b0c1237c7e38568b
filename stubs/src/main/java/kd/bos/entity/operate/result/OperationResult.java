/* Stand-in for the host platform's OperationResult: whether an operation succeeded, and its messages, each with
 * the bill it is about. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {
    public record Info(Object pkValue, ErrorLevel level, String message) {
    }

    private boolean success = true;
    private String message;
    private final List<Info> infos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Info> getInfos() {
        return infos;
    }

    /** The bills the operation ran on. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
