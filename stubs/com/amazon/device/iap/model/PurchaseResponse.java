// Stand-in for the Amazon Appstore SDK's PurchaseResponse (com.amazon.device.iap.model): the answer to one
// purchase. As in the SDK (a Java class), the receipt is there only when the purchase succeeded.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, Receipt receipt) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestId getRequestId() { return requestId; }

    public RequestStatus getRequestStatus() { return requestStatus; }

    public UserData getUserData() { return userData; }

    /** The new purchase; null unless the status is SUCCESSFUL. */
    public Receipt getReceipt() { return receipt; }

    @Override
    public String toString() { return "PurchaseResponse(" + requestStatus + ", " + receipt + ")"; }
}
