// Stand-in for the pay SDK (billing is not rebuilt here): the pay order, also used as the answer.
package com.minevio.pay.bean;

import java.io.Serializable;

/**
 * A pay order and, with its status filled in, the answer to a pay request.
 */
public class OrderBena implements Serializable {
    private static final long serialVersionUID = 1L;

    private String outTradeNo;
    private String status;
    private String service;
    private String authCode;
    private boolean mark;

    /** Returns the order number. */
    public String getOutTradeNo() {
        return outTradeNo;
    }

    /** Sets the order number. */
    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    /** Returns the status: "0" when paid, "NOTPAY" when not. */
    public String getStatus() {
        return status;
    }

    /** Sets the status. */
    public void setStatus(String status) {
        this.status = status;
    }

    /** Returns the pay type, e.g. "pay.qr.native". */
    public String getService() {
        return service;
    }

    /** Sets the pay type. */
    public void setService(String service) {
        this.service = service;
    }

    /** Returns the scanned pay code. */
    public String getAuthCode() {
        return authCode;
    }

    /** Sets the scanned pay code. */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /** Returns whether the result has been marked as handled. */
    public boolean isMark() {
        return mark;
    }

    /** Marks the result as handled or not. */
    public void setMark(boolean mark) {
        this.mark = mark;
    }

    @Override
    public String toString() {
        return "OrderBena{outTradeNo=" + outTradeNo + ", status=" + status + "}";
    }
}
