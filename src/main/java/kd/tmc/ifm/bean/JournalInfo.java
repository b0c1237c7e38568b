/*
 * One entry of a bill in the cashier's journal: source bill, account, currency, org, receipt or
 * payment, amount, business and booking dates, bank check flag and description.
 */
package kd.tmc.ifm.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 日记账记账信息：一张单据在出纳日记账中的一笔记录
 */
public class JournalInfo implements Serializable {
    /**
     * The source bill is identified three ways: its entity type, its id and its number. The bean
     * never checks that they agree.
     */
    private String sourceBillType;
    private Long sourceBillId;
    private String sourceBillNo;
    /**
     * Account, currency and org are typed as Object. Whatever the caller sets is returned
     * unchanged, so readers must cast to the form the writer used.
     */
    private Object account;
    private Object currency;
    private Object org;
    /**
     * true 收入（借方），false 支出（贷方）
     */
    private boolean isReceipt;
    /**
     * Nothing here checks the sign or scale of amount. In this bean the isReceipt flag, not the
     * sign, tells a receipt from a payment.
     */
    private BigDecimal amount;
    private Date bizDate;
    /**
     * bookDate is held apart from bizDate, so an entry can be booked on a different day from its
     * business date.
     */
    private Date bookDate;
    private String bankCheckFlag;
    private String description;

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public Object getAccount() {
        return account;
    }

    public void setAccount(Object account) {
        this.account = account;
    }

    public Object getCurrency() {
        return currency;
    }

    public void setCurrency(Object currency) {
        this.currency = currency;
    }

    public Object getOrg() {
        return org;
    }

    public void setOrg(Object org) {
        this.org = org;
    }

    /**
     * The flag is a primitive boolean that defaults to false, so an entry whose direction was
     * never set reads as a payment (credit side).
     */
    public boolean isReceipt() {
        return isReceipt;
    }

    /**
     * By JavaBeans naming, isReceipt/setReceipt expose a property called "receipt", not
     * "isReceipt".
     */
    public void setReceipt(boolean isReceipt) {
        this.isReceipt = isReceipt;
    }

    /**
     * Amount has no default, so this returns null until setAmount is called.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
