/*
 * Holds the serializable customer record passed to the call screens. It also provides display
 * helpers: a name that falls back to a masked phone, a birth date formatted as yyyy-MM-dd, and an
 * age that is computed lazily. The static fromRemote methods build customers from RemoteCustomer
 * objects, mapping the remote gender codes to M/F and stamping the phone number that was queried.
 */
package cn.zenrorel.lib.call;

import android.text.TextUtils;

import cn.zenrorel.lib.call.bean.RemoteCustomer;

import com.blankj.utilcode.util.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 电话客户
 */
public class Customer implements Serializable {
    // 自定义客户序列化id
    private static final long serialVersionUID = 808779534651L;

    /**
     * Remote customer id, copied in by fromRemote.
     */
    public String id;
    // 客户姓名
    public String name;
    // 会员编号
    public String membershipId;
    // 客户电子病历ID
    public String emrNo;
    // 客户电话
    public String phone;
    // 客户电话
    public List<String> phones;
    // 客户性别，M 为男，F 为女
    public String gender;
    // 客户出生日期
    public String birthDate;
    // 客户年龄
    public int age;
    // 客户头像
    public String avatarUrl;

    /**
     * An empty name falls back to the masked phone, for example 123****8901.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(name)) return name;
        return CallUtils.getHiddenPhone(phone);
    }

    /**
     * Every T and Z character is removed before TimeUtils parses the value. A null birthDate
     * throws NullPointerException here.
     */
    public String getRealBirthDate(){
        return birthDate.replace("T", "").replace("Z", "");
    }

    // 获取出生日期
    public String getDisplayBirth() {
        try {
            // Any RuntimeException, including the NullPointerException from a null birthDate,
            // gives an empty string instead of a crash.
            return TimeUtils.date2String(TimeUtils.string2Date(getRealBirthDate()), "yyyy-MM-dd");
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 获取年龄
    public int getDisplayAge() {
        // Runs only while age is 0, and writes the result back into age, so later calls return the
        // cached value. If parsing fails, age stays 0 and the next call tries again.
        if (age == 0 && !TextUtils.isEmpty(birthDate)) {
            Date date = null;
            try {
                date = TimeUtils.string2Date(getRealBirthDate());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (date != null) {
                Calendar now = Calendar.getInstance();
                int nowYear = now.get(Calendar.YEAR);
                now.setTime(date);
                // Compares year numbers only, so someone whose birthday has not yet come this year
                // is still counted a year older.
                age = nowYear - now.get(Calendar.YEAR);
            }
        }
        return age;
    }

    /**
     * 远程客户对象转本地客户实体
     *
     * @param remoteCustomer 远程客户对象
     * @return 客户
     */
    public static Customer fromRemote(RemoteCustomer remoteCustomer, String phone) {
        Customer customer = new Customer();
        // A null remote object yields a Customer with every field unset, including phone.
        if (remoteCustomer != null){
            customer.id = remoteCustomer.getCustomerId();
            customer.name = remoteCustomer.getCustomerName();
            customer.avatarUrl = remoteCustomer.getCustomerImgUrl();
            customer.birthDate = remoteCustomer.getBirthday();
            customer.emrNo = remoteCustomer.getCustomerNumber();
            // emrNo and membershipId both take the customer number.
            customer.membershipId = remoteCustomer.getCustomerNumber();
            customer.phone = phone;
            String gender = remoteCustomer.getGender();
            // 1 maps to M and 2 maps to F; any other code, including null, is stored unchanged and
            // gets the default avatar.
            if ("1".equals(gender)) gender = "M";
            else if ("2".equals(gender)) gender = "F";
            customer.gender = gender;
        }
        return customer;
    }

    /**
     * 远程客户对象列表转本地客户实体
     *
     * @param remoteCustomers 远程客户列表
     * @return 客户列表
     */
    public static List<Customer> fromRemote(List<RemoteCustomer> remoteCustomers,String phone) {
        List<Customer> customers;
        // A null list gives an immutable empty list, so callers must not add to it.
        if (remoteCustomers==null){
            customers = Collections.emptyList();
        }else {
            customers = new ArrayList<>(remoteCustomers.size());
            for (RemoteCustomer remoteCustomer : remoteCustomers) {
                // Each entry is converted in order with the same phone; a null entry becomes a
                // blank Customer rather than being skipped.
                customers.add(fromRemote(remoteCustomer,phone));
            }
        }
        return customers;
    }

}
