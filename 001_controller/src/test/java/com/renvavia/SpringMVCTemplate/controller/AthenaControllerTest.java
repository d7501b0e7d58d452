/*
 * Tests the athena request handling of AthenaController, both through the full Spring context with
 * MockMvc and by calling the handler directly on fresh instances. Each case first moves the JVM
 * default time zone so the local clock reads a chosen hour and thirty minutes. It then checks the
 * response code, the empty "{}" refusal and the package-visible counters money, order and num. An
 * after-each hook puts the saved zone back, so the tests stay independent of each other and of the
 * machine's zone. Further cases cover the inDate bounds, per-code partner caps, an hourly reset
 * and counts under four concurrent threads.
 */
package com.renvavia.SpringMVCTemplate.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class AthenaControllerTest {

    /**
     * Read when JUnit creates the instance for each test method, so it holds the zone that was in
     * force before that test changed it.
     */
    private final TimeZone savedTimeZone = TimeZone.getDefault();

    @Autowired
    private MockMvc mockMvc;

    @AfterEach
    void restoreTimeZone() {
        // TimeZone.setDefault is JVM-wide and also reaches the running Spring context, so skipping
        // this would leak a fake zone into later tests.
        TimeZone.setDefault(savedTimeZone);
    }

    /** Sets the default time zone so that the local clock now reads hour:30. */
    static void localTime(int hour) {
        // Milliseconds in one day; the L suffix keeps the product in long arithmetic.
        long day = 24 * 3600000L;
        // Offset that turns the current instant into hour:30:00 local, taken modulo one day;
        // floorMod keeps it in 0..day-1 even when the target lies behind the UTC clock. Example:
        // UTC now 03:00 and hour 9 give 9h + 0.5h - 3h = 6.5h.
        long offset = Math.floorMod(hour * 3600000L + 1800000L - System.currentTimeMillis(), day);
        // Offsets past half a day are shifted down by one day, so the zone stays within twelve
        // hours and fits an int. UTC 20:00 with hour 9 gives 13.5h, which is used as -10.5h and
        // still reads 09:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    /**
     * Builds the full POST /athena form with fixed user, sequence, token, loan type and partner
     * code 000111, so only the amount differs between cases.
     */
    private static MockHttpServletRequestBuilder athena(String applyAmt) {
        return post("/athena").param("usrCde", "u1").param("sysSeq", "s1").param("token", "t")
                .param("loanType", "1").param("applyAmt", applyAmt).param("cooprCde", "000111");
    }

    private static JSONObject call(AthenaController controller, String applyAmt, String cooprCde) throws ParseException {
        // Calls the handler directly, without HTTP, passing null as the first argument and the
        // same fixed values as the form; the result is cast so the tests can read it as a fastjson
        // object.
        return (JSONObject) controller.athena(null, "u1", "s1", "t", "1", applyAmt, cooprCde);
    }

    @Test
    void athenaAppliesWithinHours() throws Exception {
        // At 09:30 the request falls in the hours where the amount is applied, which gives message
        // code "00".
        localTime(9);
        mockMvc.perform(athena("1000"))
                .andExpect(status().isOk())
                .andExpect(content().json("{\"messageCode\":\"00\",\"message\":\"计算且应用\","
                        + "\"data\":{\"sysSeq\":\"s1\",\"frntRqsSeq\":null}}"));
    }

    @Test
    void athenaRefusesMissingOrNonNumericParameters() throws Exception {
        // With only usrCde sent, the required parameters are missing and Spring answers 400.
        mockMvc.perform(post("/athena").param("usrCde", "u1")).andExpect(status().isBadRequest());
        localTime(9);
        // The parse error is not turned into a status; MockMvc rethrows it wrapped, so the cause
        // must be the NumberFormatException from "abc".
        Exception e = assertThrows(Exception.class, () -> mockMvc.perform(athena("abc")));
        assertInstanceOf(NumberFormatException.class, e.getCause());
    }

    @Test
    void apiDocsDescribeAthena() throws Exception {
        // Springfox's Swagger 2 JSON must publish the POST summary for /athena and a tag with the
        // given description.
        mockMvc.perform(get("/v2/api-docs"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/athena'].post.summary").value("预计算请求接口"))
                .andExpect(jsonPath("$.tags[?(@.description == '预算')]").exists());
    }

    @Test
    void hourLimitPassedGivesEmptyAndStillCounts() throws ParseException {
        localTime(9);
        AthenaController controller = new AthenaController();
        // At 09:30 the amount 433837 is refused with an empty "{}" object, yet it is still added
        // to money and the request is counted in order.
        assertEquals("{}", call(controller, "433837", "000111").toString());
        assertEquals(433837, controller.money);
        assertEquals(1, controller.order);
    }

    @Test
    void outsideHoursCalculatesWithoutApplying() throws ParseException {
        localTime(20);
        AthenaController controller = new AthenaController();
        JSONObject response = call(controller, "100", "000111");
        // At 20:30, outside the applying hours, the handler still answers, with code "01", and
        // money stays at 0.
        assertEquals("01", response.get("messageCode"));
        assertEquals("计算但不应用", response.get("message"));
        assertEquals(0, controller.money);
    }

    @Test
    void partnerLimitStopsRepeatedPass() throws ParseException {
        localTime(10);
        AthenaController controller = new AthenaController();
        // For code 000999 one pass is allowed: the second call is refused and num stays at 1.
        assertEquals("00", call(controller, "100", "000999").get("messageCode"));
        assertEquals("{}", call(controller, "100", "000999").toString());
        assertEquals(1, controller.num);
    }

    @Test
    void inDateCountsBothEnds() throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        // Both ends count as inside, and one second past the end is outside.
        assertTrue(AthenaController.inDate(format.parse("09:00:00"), "09:00:00", "10:00:00"));
        assertTrue(AthenaController.inDate(format.parse("10:00:00"), "09:00:00", "10:00:00"));
        assertFalse(AthenaController.inDate(format.parse("10:00:01"), "09:00:00", "10:00:00"));
    }

    @Test
    void underPartnerLimitPerKindOfCode() {
        // The result is true only while the count is below the code's cap: 4 for 000113, 2 for
        // 000118 and 1 for 000999.
        assertTrue(AthenaController.underPartnerLimit("000113", 3));
        assertFalse(AthenaController.underPartnerLimit("000113", 4));
        assertTrue(AthenaController.underPartnerLimit("000118", 1));
        assertFalse(AthenaController.underPartnerLimit("000118", 2));
        assertTrue(AthenaController.underPartnerLimit("000999", 0));
        assertFalse(AthenaController.underPartnerLimit("000999", 1));
    }

    @Test
    void newHourStartsTotalsAgain() throws ParseException {
        localTime(9);
        AthenaController controller = new AthenaController();
        assertEquals("00", call(controller, "100", "000999").get("messageCode"));
        assertEquals("{}", call(controller, "100", "000999").toString());
        // Moving to 10:30 starts a new hour, so the refused code is accepted again and order
        // restarts, counting only this call.
        localTime(10);
        assertEquals("00", call(controller, "100", "000999").get("messageCode"));
        assertEquals(1, controller.order);
    }

    @Test
    void concurrentRequestsLoseNoCount() throws Exception {
        // 14:30 leaves half an hour of real time before an hour change could reset the totals
        // mid-run.
        localTime(14);
        AthenaController controller = new AthenaController();
        Callable<Object> calls = () -> {
            for (int i = 0; i < 20000; i++) {
                // Amount 0 keeps the money total from growing while the call counts rise.
                call(controller, "0", "000111");
            }
            return null;
        };
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (Future<Object> future : pool.invokeAll(Collections.nCopies(4, calls))) {
            // get rethrows any exception from a worker, so a failed call fails the test instead of
            // hiding behind a lower count.
            future.get();
        }
        pool.shutdown();
        // Four threads times 20000 calls; any lost update to order would leave it below 80000.
        assertEquals(80000, controller.order);
    }
}
