/* Stand-in for the Amazon In-App Purchasing SDK (a billing service, not rebuilt): the user-id answer. */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
    private final String userId;

    /**
     * This stub has no request id or status, unlike the SDK.
     */
    GetUserIdResponse(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
