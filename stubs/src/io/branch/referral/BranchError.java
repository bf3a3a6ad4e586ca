// Stand-in for the Branch SDK's BranchError (Branch's service can't be reached from here): why a session's
// link data couldn't be had.
package io.branch.referral;

public class BranchError {

    private final String message;

    BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
