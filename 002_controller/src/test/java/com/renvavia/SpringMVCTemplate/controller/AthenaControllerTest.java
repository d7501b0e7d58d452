/*
 * Tests AthenaController in a second module, through MockMvc and by direct handler calls at chosen
 * local hours. Each case sets the JVM default zone so the clock reads the given hour at thirty
 * minutes, and an after-each hook restores it. Besides the applying response and the Swagger
 * description, the cases check several rules: bad amounts leave money unchanged, code 000114
 * allows two passes, refusals outside the hours leave num alone, a new hour resets the totals, and
 * order stays exact under four threads.
 */
package com.renvavia.SpringMVCTemplate.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class AthenaControllerTest {

    /**
     * Captured for each test instance, before any test moves the zone.
     */
    private final TimeZone savedTimeZone = TimeZone.getDefault();

    @Autowired
    private MockMvc mockMvc;

    @AfterEach
    void restoreTimeZone() {
        // The default zone is JVM-wide and seen by the shared Spring context, so it must be
        // restored after every case.
        TimeZone.setDefault(savedTimeZone);
    }

    /** Sets the default time zone so that the local clock now reads hour:30. */
    static void localTime(int hour) {
        long day = 24 * 3600000L;
        // floorMod gives the offset in 0..day-1 that makes the current instant read exactly
        // hour:30; UTC 03:00 with hour 9 gives 6.5h.
        long offset = Math.floorMod(hour * 3600000L + 1800000L - System.currentTimeMillis(), day);
        // Above half a day the offset is taken one day lower, which keeps it within twelve hours
        // and inside int range.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    private static JSONObject call(AthenaController controller, String applyAmt, String cooprCde) throws ParseException {
        // Direct call with a null first argument and fixed user, sequence, token and loan type;
        // only the amount and partner code vary.
        return (JSONObject) controller.athena(null, "u1", "s1", "t", "1", applyAmt, cooprCde);
    }

    @Test
    void athenaAppliesWithinHours() throws Exception {
        localTime(9);
        // 09:30 lies in the applying hours, so the expected code is "00" and the data echoes
        // sysSeq.
        mockMvc.perform(post("/athena").param("usrCde", "u1").param("sysSeq", "s1").param("token", "t")
                        .param("loanType", "1").param("applyAmt", "1000").param("cooprCde", "000111"))
                .andExpect(status().isOk())
                .andExpect(content().json("{\"messageCode\":\"00\",\"message\":\"计算且应用\","
                        + "\"data\":{\"sysSeq\":\"s1\",\"frntRqsSeq\":null}}"));
    }

    @Test
    void apiDocsDescribeAthena() throws Exception {
        mockMvc.perform(get("/v2/api-docs"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.paths['/athena'].post.summary").value("预计算请求接口"))
                .andExpect(jsonPath("$.tags[?(@.description == '预算')]").exists());
    }

    @Test
    void addAmountRefusesNegativeAndOverflow() {
        localTime(11);
        AthenaController controller = new AthenaController();
        // A negative amount is rejected with NumberFormatException before money changes.
        assertThrows(NumberFormatException.class, () -> call(controller, "-5", "000111"));
        assertEquals(0, controller.money);
        // Money is preloaded at the int maximum so that adding 1 overflows; the handler throws
        // ArithmeticException and the total keeps its old value.
        controller.money = Integer.MAX_VALUE;
        assertThrows(ArithmeticException.class, () -> call(controller, "1", "000111"));
        assertEquals(Integer.MAX_VALUE, controller.money);
    }

    @Test
    void partnerLimitStopsRequestAfterPasses() throws ParseException {
        localTime(13);
        AthenaController controller = new AthenaController();
        assertEquals("00", call(controller, "100", "000114").get("messageCode"));
        assertEquals("00", call(controller, "100", "000114").get("messageCode"));
        // Code 000114 passes twice, then the third call returns the empty "{}" and num stops at 2.
        assertEquals("{}", call(controller, "100", "000114").toString());
        assertEquals(2, controller.num);
    }

    @Test
    void outsideHoursLeavesNum() throws ParseException {
        localTime(20);
        AthenaController controller = new AthenaController();
        // At 20:30 the answer is code "01", and num is not raised.
        assertEquals("01", call(controller, "100", "000111").get("messageCode"));
        assertEquals(0, controller.num);
    }

    @Test
    void newHourStartsTotalsAgain() throws ParseException {
        localTime(9);
        AthenaController controller = new AthenaController();
        assertEquals("00", call(controller, "100", "000999").get("messageCode"));
        assertEquals("{}", call(controller, "100", "000999").toString());
        // A new hour resets the totals: the refused code passes again and order counts only this
        // call.
        localTime(10);
        assertEquals("00", call(controller, "100", "000999").get("messageCode"));
        assertEquals(1, controller.order);
    }

    @Test
    void concurrentRequestsLoseNoCount() throws Exception {
        // 14:30 leaves half an hour of real time before an hour change could reset order mid-run.
        localTime(14);
        AthenaController controller = new AthenaController();
        Callable<Object> calls = () -> {
            for (int i = 0; i < 20000; i++) {
                call(controller, "0", "000111");
            }
            return null;
        };
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (Future<Object> future : pool.invokeAll(Collections.nCopies(4, calls))) {
            // get rethrows a worker's failure, so it surfaces as an error rather than as a low
            // count.
            future.get();
        }
        pool.shutdown();
        // Four threads times 20000 calls; a lost update would leave order below 80000.
        assertEquals(80000, controller.order);
    }
}
