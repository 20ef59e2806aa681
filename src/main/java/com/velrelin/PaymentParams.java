package com.velrelin;

import com.evvador.datas.payment.PaymentMean;

/**
 * What a card terminal is asked to do: the mean, the amount (above 0 a payment, 0 or below a
 * refund) and tips, with the note and document it belongs to. Mail and phone go to the terminals
 * that send the receipt to the customer; the comment carries the original movement's comment (the
 * terminal reference) for the refunds that need it.
 */
public class PaymentParams {

    private final PaymentMean paymentMean;
    private final float amount;
    private final long idNote;
    private final String serviceDate;
    private final String date;
    private final String document;
    private final long idOperator;
    private final float tips;
    private String mail = "";
    private String phone = "";
    private String comment = null;

    public PaymentParams(PaymentMean paymentMean, float amount, long idNote, String serviceDate, String date, String document, long idOperator, float tips) {
        this.paymentMean = paymentMean;
        this.amount = amount;
        this.idNote = idNote;
        this.serviceDate = serviceDate;
        this.date = date;
        this.document = document;
        this.idOperator = idOperator;
        this.tips = tips;
    }

    public PaymentMean getPaymentMean() {
        return paymentMean;
    }

    public float getAmount() {
        return amount;
    }

    public long getIdNote() {
        return idNote;
    }

    public String getServiceDate() {
        return serviceDate;
    }

    public String getDate() {
        return date;
    }

    public String getDocument() {
        return document;
    }

    public long getIdOperator() {
        return idOperator;
    }

    public float getTips() {
        return tips;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
