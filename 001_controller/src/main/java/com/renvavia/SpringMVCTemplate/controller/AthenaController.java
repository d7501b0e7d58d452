/*
 * Decides, from the time of day and running hourly totals, whether a POST to /athena is applied.
 * Each call first resets the shared counters when the clock hour changes. It then uses inDate to
 * pick the 09:00–18:00 window and the one-hour slot inside it. In a slot the amount and count are
 * added, then checked against that slot's caps and underPartnerLimit; only a passing request bumps
 * num and gets messageCode 00. Outside the window the reply is 01 and nothing is counted.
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

@Api(description = "预算")
@Controller
public class AthenaController {

	/**
	 * Running totals shared by every call on this controller instance; each request between 09:00
	 * and 18:00 adds to money and order, and each request that passes adds to num. All three start
	 * again from 0 in each new clock hour; hour holds the date and hour they count for. athena is
	 * synchronized so that concurrent requests lose no update.
	 */
	public int num = 0;
	public int money = 0;
	public int order = 0;
	public String hour = "";

	@ApiOperation("预计算请求接口")
	@RequestMapping(value = "/athena", method = RequestMethod.POST,
			produces = "application/json;charset=UTF-8")					//接口声明
	@ResponseBody
	public synchronized Object athena(HttpServletRequest request,						//http请求
						 @RequestParam(value = "usrCde") String usrCde,
						 @RequestParam(value = "sysSeq") String sysSeq,
						 @RequestParam(value = "token") String token,
						 @RequestParam(value = "loanType") String loanType,
						 @RequestParam(value = "applyAmt") String applyAmt,
						 @RequestParam(value = "cooprCde") String cooprCde)throws ParseException {	//传入参数
		String format = "HH:mm:ss";
		// Formatting and re-parsing with HH:mm:ss drops the date, so nowTime lands on the same
		// epoch day as the times parsed in inDate, and only the time of day is compared.
		Date nowTime = new SimpleDateFormat(format).parse(new SimpleDateFormat(format).format(new Date()));
		// The local hour shadows the field, and comparing the two at hour granularity resets the
		// totals on the first call of each new hour, whether or not that call falls inside
		// 09:00–18:00.
		String hour = new SimpleDateFormat("yyyy-MM-dd HH").format(new Date());
		if (!hour.equals(this.hour)) {
			this.hour = hour;
			money = 0;
			order = 0;
			num = 0;
		}

		// 返回的data字段暂时接入空值
		JSONObject jsonObjects = new JSONObject();		//data部分返回值


		String frntRqsSeq = null;
		String frntRqsResult = null;
		String modlId = null;
		String modlVrsn = null;
		jsonObjects.put("sysSeq",sysSeq);
		jsonObjects.put("frntRqsSeq",frntRqsSeq);
		jsonObjects.put("frntRqsResult",frntRqsResult);
		jsonObjects.put("modlId",modlId);
		jsonObjects.put("modlVrsn",modlVrsn);
		//response部分返回值
		JSONObject jsonObject = new JSONObject();
		// 按时段限制累计金额与笔数
		if (inDate(nowTime, "09:00:00", "18:00:00")) {
			// Slots are tested in order and inDate includes both ends, so a request at exactly
			// 10:00:00 counts in the 09:00 slot, and one at 18:00:00 falls in the 17:00 slot.
			if (inDate(nowTime, "09:00:00", "10:00:00")) {
				// The amount and count are added before the caps are checked, so a rejected
				// request still uses quota: with 400000 already counted, applyAmt 40000 makes
				// money 440000, which fails the 433837 cap, and so does every later request this
				// hour. A non-integer applyAmt throws NumberFormatException before money or order
				// change.
				money = money+Integer.valueOf(applyAmt);
				order = order+1;
				// num counts every request accepted this hour across all partners, and that total
				// is what underPartnerLimit compares against.
				if (money<433837 && order<7 && underPartnerLimit(cooprCde, num)) {
					num = num+1;
					jsonObject.put("messageCode","00");
					jsonObject.put("message","计算且应用");
					jsonObject.put("data",jsonObjects);
				}
			} else if (inDate(nowTime, "10:00:00", "11:00:00")) {
				money = money+Integer.valueOf(applyAmt);
				order = order+1;
				if (money<706721&& order<11 && underPartnerLimit(cooprCde, num)) {
					num = num+1;
					jsonObject.put("messageCode","00");
					jsonObject.put("message","计算且应用");
					jsonObject.put("data",jsonObjects);
				}
			} else if (inDate(nowTime, "11:00:00", "12:00:00")) {
				money = money+Integer.valueOf(applyAmt);
				order = order+1;
				if (money<690109 && order<11 && underPartnerLimit(cooprCde, num)) {
					num = num+1;
					jsonObject.put("messageCode","00");
					jsonObject.put("message","计算且应用");
					jsonObject.put("data",jsonObjects);
				}
			} else if (inDate(nowTime, "12:00:00", "13:00:00")) {
				money = money+Integer.valueOf(applyAmt);
				order = order+1;
				if (money<391517 && order<6 && underPartnerLimit(cooprCde, num)) {
					num = num+1;
					jsonObject.put("messageCode","00");
					jsonObject.put("message","计算且应用");
					jsonObject.put("data",jsonObjects);
				}
			} else if (inDate(nowTime, "13:00:00", "14:00:00")) {
				money = money+Integer.valueOf(applyAmt);
				order = order+1;
				if (money<643702 && order<10 && underPartnerLimit(cooprCde, num)) {
					num = num+1;
					jsonObject.put("messageCode","00");
					jsonObject.put("message","计算且应用");
					jsonObject.put("data",jsonObjects);
				}
			} else if (inDate(nowTime, "14:00:00", "15:00:00")) {
				money = money+Integer.valueOf(applyAmt);
				order = order+1;
				if (money<653306 && order<10 && underPartnerLimit(cooprCde, num)) {
					num = num+1;
					jsonObject.put("messageCode","00");
					jsonObject.put("message","计算且应用");
					jsonObject.put("data",jsonObjects);
				}
			} else if (inDate(nowTime, "15:00:00", "16:00:00")) {
				money = money+Integer.valueOf(applyAmt);
				order = order+1;
				if (money<706396 && order<11 && underPartnerLimit(cooprCde, num)) {
					num = num+1;
					jsonObject.put("messageCode","00");
					jsonObject.put("message","计算且应用");
					jsonObject.put("data",jsonObjects);
				}
			} else if (inDate(nowTime, "16:00:00", "17:00:00")) {
				money = money+Integer.valueOf(applyAmt);
				order = order+1;
				if (money<619517 && order<10 && underPartnerLimit(cooprCde, num)) {
					num = num+1;
					jsonObject.put("messageCode","00");
					jsonObject.put("message","计算且应用");
					jsonObject.put("data",jsonObjects);
				}
			} else if (inDate(nowTime, "17:00:00", "18:00:00")) {
				money = money+Integer.valueOf(applyAmt);
				order = order+1;
				if (money<458118 && order<7 && underPartnerLimit(cooprCde, num)) {
					num = num+1;
					jsonObject.put("messageCode","00");
					jsonObject.put("message","计算且应用");
					jsonObject.put("data",jsonObjects);
				}
			}
		} else  {
			jsonObject.put("messageCode","01");
			jsonObject.put("message","计算但不应用");
			jsonObject.put("data",jsonObjects);
		}

		return jsonObject;
		}





	/**
	 * Tells whether nowTime lies between startTimes and endTimes, both given as HH:mm:ss, with
	 * both ends included; a malformed time string throws ParseException.
	 */
	public static boolean inDate(Date nowTime, String startTimes, String endTimes) throws ParseException {
		// 转化为date的格式
		String format = "HH:mm:ss";
		Date startTime = new SimpleDateFormat(format).parse(startTimes);
		Date endTime = new SimpleDateFormat(format).parse(endTimes);
		// 判断是否在时间段内（含端点）
		if (nowTime.getTime() == startTime.getTime()
				|| nowTime.getTime() == endTime.getTime()) {
			return true;
		}
		// Calendar after and before are strict, which is why the endpoints are matched separately
		// above.
		Calendar date = Calendar.getInstance();
		date.setTime(nowTime);
		Calendar begin = Calendar.getInstance();
		begin.setTime(startTime);
		Calendar end = Calendar.getInstance();
		end.setTime(endTime);
		if (date.after(begin) && date.before(end)){
			return true;
		}
		return false;
	}




	// 按合作方编码判断是否放行
	public static boolean underPartnerLimit(String cooprCde,int num){
		// The limit is on the hour's total accepted count, not per partner: 000111 to 000113 pass
		// while num is under 4, 000114 to 000118 while it is under 2, and any other code only
		// while num is 0. For example, 000114 with num 2 fails its own test and then num<1, so
		// false is returned.
		if (cooprCde.equals("000111") && num<4 ){
			num=num+1;
			return true ;
		}else if (cooprCde.equals("000112") && num<4){
			num=num+1;
			return true ;
		}else if (cooprCde.equals("000113") &&num<4){
			num=num+1;
			return true ;
		}else if (cooprCde.equals("000114") &&num<2){
			num=num+1;
			return true ;
		}else if (cooprCde.equals("000115") &&num<2){
			num=num+1;
			return true ;
		}else if (cooprCde.equals("000116") &&num<2){
			num=num+1;
			return true ;
		}else if (cooprCde.equals("000117") &&num<2){
			num=num+1;
			return true ;
		}else if (cooprCde.equals("000118") &&num<2){
			num=num+1;
			return true ;
		}else if (num<1){
			num=num+1;
			return true ;
		}
		return false ;
	}

}
