/*
 * One customer as the business API returns it, readable only through getters. Gson fills the
 * private fields, so any field the response leaves out stays null. Gender and birthday are kept as
 * strings.
 */
package cn.zenrorel.lib.call.bean;

/**
 * 业务API返回的客户
 */
public class RemoteCustomer {
    private String customerId;
    private String customerName;
    private String customerImgUrl;
    private String birthday;
    // 客户编号（病历号/会员号）
    private String customerNumber;
    // 1 男，2 女
    private String gender;

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerImgUrl() {
        return customerImgUrl;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public String getGender() {
        return gender;
    }
}
