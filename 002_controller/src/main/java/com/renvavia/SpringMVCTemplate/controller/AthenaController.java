/*
 * A Spring MVC controller with one POST endpoint, /athena, which decides from the current clock
 * time whether a request is "calculated and applied" or only "calculated". It keeps running totals
 * of amount, request count and approvals in instance fields. These totals are reset whenever the
 * calendar hour changes. Between 09:00 and 18:00 the request falls into one of nine one-hour
 * slots, each with its own amount and count ceilings, and approval also needs underPartnerLimit to
 * pass for the partner code. Outside that window every request gets code "01".
 */
package com.renvavia.SpringMVCTemplate.controller;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The counters below are instance state read and written by every request, so they are only
 * modified inside the synchronized athena method.
 */
@Api(description = "预算")
@Controller
public class AthenaController {

    // 按小时累计: 每个新的小时(或新的一天)从0开始; hour记录当前所计的日期和小时
    public int num = 0;
    /**
     * Sum of applyAmt over all requests in the current hour inside the 09:00–18:00 window,
     * including requests that were then refused.
     */
    public int money = 0;
    /**
     * Counts every in-window request whose amount parsed and added without error, accepted or not.
     */
    public int order = 0;
    /**
     * Starts empty, so the first request always triggers a reset of the three counters.
     */
    public String hour = "";




    /**
     * Synchronized so that the hour check, reset and the read-modify-write of money, order and num
     * happen as one step per request on this instance.
     */
    @ApiOperation("预计算请求接口")
    @RequestMapping(value = "/athena", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    @ResponseBody
    public synchronized Object athena(
            HttpServletRequest request,
            @RequestParam(value = "usrCde") String usrCde,
            @RequestParam(value = "sysSeq") String sysSeq,
            @RequestParam(value = "token") String token,
            @RequestParam(value = "loanType") String loanType,
            @RequestParam(value = "applyAmt") String applyAmt,
            @RequestParam(value = "cooprCde") String cooprCde
    ) throws ParseException {

        //时间段
        String startTime = "09:00:00";
        String endTime = "18:00:00";
        // Nine consecutive slots whose boundaries are shared, such as 10:00:00 ending slot 1 and
        // starting slot 2; the first matching branch wins.
        String startTime1 ="09:00:00";
        String endTime1 ="10:00:00";
        String startTime2 ="10:00:00";
        String endTime2 ="11:00:00";
        String startTime3 ="11:00:00";
        String endTime3 ="12:00:00";
        String startTime4 ="12:00:00";
        String endTime4 ="13:00:00";
        String startTime5 ="13:00:00";
        String endTime5 ="14:00:00";
        String startTime6 ="14:00:00";
        String endTime6 ="15:00:00";
        String startTime7 ="15:00:00";
        String endTime7 ="16:00:00";
        String startTime8 ="16:00:00";
        String endTime8 ="17:00:00";
        String startTime9 ="17:00:00";
        String endTime9 ="18:00:00";

        //返回
        String messageCode = null;
        String message = null;
        //返回包
        String frntRqsSeq = null;
        String frntRqsResult = null;
        String modlId = null;
        String modlVrsn = null;
        //返回data包

        JSONObject jsonObjects = new JSONObject();
        jsonObjects.put("sysSeq", sysSeq);
        jsonObjects.put("frntRqsSeq", frntRqsSeq);
        jsonObjects.put("frntRqsResult", frntRqsResult);
        jsonObjects.put("modlId", modlId);
        jsonObjects.put("modlVrsn", modlVrsn);

        JSONObject jsonObject =new JSONObject();
        //获取当前时间
        Date nowTime = new SimpleDateFormat("HH:mm:ss").parse(new SimpleDateFormat("HH:mm:ss").format(new Date()));
        // The key includes the date, so 10 o'clock on two different days counts as two separate
        // hours.
        String hour = new SimpleDateFormat("yyyy-MM-dd HH").format(new Date());
        if (!hour.equals(this.hour)) {
            this.hour = hour;
            money = 0;
            order = 0;
            num = 0;
        }
        // If the time is in the window but the branch's ceilings are not met, nothing is put into
        // jsonObject and an empty JSON object is returned.
        if (inDate(nowTime,startTime,endTime)){
            if (inDate(nowTime,startTime1,endTime1)){
                // addAmount runs before order++, so an unparsable, negative or overflowing amount
                // throws and leaves both money and order unchanged.
                money = addAmount(money, applyAmt);
                order++;
                // Ceilings are strict and checked after this request is already counted: with
                // money at 400000 and applyAmt 30000, money becomes 430000 < 433837 and passes,
                // but a further 5000 makes 435000 and fails. The same holds for order < 7, which
                // admits at most six requests this hour.
                if (money<433837&&order<7&&underPartnerLimit(cooprCde,num))
                {
                    // num is the approval count passed to underPartnerLimit, and it advances only
                    // here, on approval.
                    num++;
                    messageCode="00";
                    message="计算且应用";
                    jsonObject.put("messageCode",messageCode);
                    jsonObject.put("message",message);
                    jsonObject.put("data",jsonObjects);
                }
            }else if (inDate(nowTime,startTime2,endTime2)){
                money = addAmount(money, applyAmt);
                order++;
                if (money<706721&&order<11&&underPartnerLimit(cooprCde,num))
                {
                    num++;
                    messageCode="00";
                    message="计算且应用";
                    jsonObject.put("messageCode",messageCode);
                    jsonObject.put("message",message);
                    jsonObject.put("data",jsonObjects);
                }
            }else if (inDate(nowTime,startTime3,endTime3)){
                money = addAmount(money, applyAmt);
                order++;
                if (money<690109&&order<11&&underPartnerLimit(cooprCde,num))
                {
                    num++;
                    messageCode="00";
                    message="计算且应用";
                    jsonObject.put("messageCode",messageCode);
                    jsonObject.put("message",message);
                    jsonObject.put("data",jsonObjects);
                }
            }else if (inDate(nowTime,startTime4,endTime4)){
                money = addAmount(money, applyAmt);
                order++;
                if (money<391517&&order<6&&underPartnerLimit(cooprCde,num))
                {
                    num++;
                    messageCode="00";
                    message="计算且应用";
                    jsonObject.put("messageCode",messageCode);
                    jsonObject.put("message",message);
                    jsonObject.put("data",jsonObjects);
                }
            }else if (inDate(nowTime,startTime5,endTime5)){
                money = addAmount(money, applyAmt);
                order++;
                if (money<643702&&order<10&&underPartnerLimit(cooprCde,num))
                {
                    num++;
                    messageCode="00";
                    message="计算且应用";
                    jsonObject.put("messageCode",messageCode);
                    jsonObject.put("message",message);
                    jsonObject.put("data",jsonObjects);
                }
            }else if (inDate(nowTime,startTime6,endTime6)){
                money = addAmount(money, applyAmt);
                order++;
                if (money<653306&&order<10&&underPartnerLimit(cooprCde,num))
                {
                    num++;
                    messageCode="00";
                    message="计算且应用";
                    jsonObject.put("messageCode",messageCode);
                    jsonObject.put("message",message);
                    jsonObject.put("data",jsonObjects);
                }
            }else if (inDate(nowTime,startTime7,endTime7)){
                money = addAmount(money, applyAmt);
                order++;
                if (money<706396&&order<11&&underPartnerLimit(cooprCde,num))
                {
                    num++;
                    messageCode="00";
                    message="计算且应用";
                    jsonObject.put("messageCode",messageCode);
                    jsonObject.put("message",message);
                    jsonObject.put("data",jsonObjects);
                }
            }else if (inDate(nowTime,startTime8,endTime8)){
                money = addAmount(money, applyAmt);
                order++;
                if (money<619517&&order<10&&underPartnerLimit(cooprCde,num))
                {
                    num++;
                    messageCode="00";
                    message="计算且应用";
                    jsonObject.put("messageCode",messageCode);
                    jsonObject.put("message",message);
                    jsonObject.put("data",jsonObjects);
                }
            }
            else if (inDate(nowTime,startTime9,endTime9)){
                money = addAmount(money, applyAmt);
                order++;
                if (money<458118&&order<7&&underPartnerLimit(cooprCde,num))
                {
                    num++;
                    messageCode="00";
                    message="计算且应用";
                    jsonObject.put("messageCode",messageCode);
                    jsonObject.put("message",message);
                    jsonObject.put("data",jsonObjects);
                }
            }
        }
        else {
            // Reached only outside 09:00–18:00. Counters are still reset by a new hour but are not
            // touched otherwise.
            messageCode="01";
            message="计算但不应用";
            jsonObject.put("messageCode",messageCode);
            jsonObject.put("message",message);
            jsonObject.put("data",jsonObjects);
        }


        return  jsonObject;

    }


    /**
     * Adds a non-negative integer amount to a running total. Integer.valueOf throws
     * NumberFormatException for non-numeric text or values beyond int range. Math.addExact throws
     * ArithmeticException if the sum exceeds Integer.MAX_VALUE.
     */
    private static int addAmount(int total, String applyAmt) {
        int amount = Integer.valueOf(applyAmt);
        if (amount < 0) {
            throw new NumberFormatException("applyAmt must not be negative: " + applyAmt);
        }
        return Math.addExact(total, amount);
    }


    /**
     * True when nowTime lies in the closed interval from start to end, both given as HH:mm:ss
     * strings on the same base day as nowTime.
     */
    public static boolean inDate(Date nowTime, String startTimes, String endTimes) throws ParseException {
        //设置开始时间
        Date startTime = new SimpleDateFormat("HH:mm:ss").parse(startTimes);
        //设置结束时间
        Date endTime = new SimpleDateFormat("HH:mm:ss").parse(endTimes);
        // Equality with either boundary is handled separately because after and before are strict.
        // This makes 09:00:00 and 18:00:00 count as inside.
        if (nowTime.getTime() == startTime.getTime()
                || nowTime.getTime() == endTime.getTime()) {
            return true;
        }
        // Calendar wraps the same instants, so after/before here compare the same millisecond
        // values as the check above.
        Calendar date = Calendar.getInstance();
        date.setTime(nowTime);
        Calendar begin = Calendar.getInstance();
        begin.setTime(startTime);
        Calendar end = Calendar.getInstance();
        end.setTime(endTime);
        if (date.after(begin) && date.before(end)) {
            return true;
        } else {
            return false;
        }
    }


    //按合作方编码判断次数是否未超限
    public static boolean underPartnerLimit(String cooprCde ,int num){
        if (cooprCde.equals("000111") && num< 4){
            // num is a by-value int, so this increment changes only the local copy and has no
            // effect on the caller's count.
            num++;
            return true;
        }
        else if (cooprCde.equals("000112") && num< 4){
            num++;
            return true;
        }
        else if (cooprCde.equals("000113") && num< 4){
            num++;
            return true;
        }
        else if (cooprCde.equals("000114") && num< 2){
            num++;
            return true;
        }
        else if (cooprCde.equals("000115") && num< 2){
            num++;
            return true;
        }
        else if (cooprCde.equals("000116") && num< 2){
            num++;
            return true;
        }
        else if (cooprCde.equals("000117") && num< 2){
            num++;
            return true;
        }
        else if (cooprCde.equals("000118") && num< 2){
            num++;
            return true;
        }
        else if (num < 1){
            num++;
            return true;
        }else {
            return false;
        }
    }



}
