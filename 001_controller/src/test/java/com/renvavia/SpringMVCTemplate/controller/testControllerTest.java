/*
 * Tests the static helpers of testController that turn pipe-separated lines into SQL insert
 * statements for `md_woe`, using files in a temporary directory. reader is checked on a two-line
 * file and on a missing one, and sqlString on field splitting and on the escaping of quotes and
 * backslashes.
 */
package com.renvavia.SpringMVCTemplate.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class testControllerTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void readerWritesOneInsertPerLine() throws IOException {
        Path in = dir.resolve("woe_dict.json");
        Path out = dir.resolve("out.sql");
        Files.write(in, Arrays.asList("k1|t1|i1", "k2|t2|i2"));
        // Returns true on success and writes one insert per input line, in the same order.
        assertTrue(testController.reader(in.toString(), out.toString()));
        List<String> lines = Files.readAllLines(out);
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("insert into `md_woe` (`modl_uuid`,"));
        // The first field appears twice, followed by the remaining two.
        assertTrue(lines.get(1).contains("','k2','k2','t2','i2','"));
    }

    @Test
    void readerOnMissingInputFailsAndWritesNothing() {
        Path out = dir.resolve("out.sql");
        // A missing input gives false, and no output file is created.
        assertFalse(testController.reader(dir.resolve("missing.json").toString(), out.toString()));
        assertFalse(Files.exists(out));
    }

    @Test
    void sqlStringSplitsAndEscapes() {
        String sql = testController.sqlString("a|x|b|c");
        // With four fields the second one is dropped: the row takes the first field twice, then
        // the last two.
        assertTrue(sql.contains("','a','a','b','c','"));
        assertTrue(sql.endsWith("',null,'admin',null);"));
        // Single quotes, double quotes and backslashes are each escaped with a backslash, and a
        // single field fills all four values.
        assertTrue(testController.sqlString("it's|t'p|say \"hi\" 'x'")
                .contains("','it\\'s','it\\'s','t\\'p','say \\\"hi\\\" \\'x\\'','"));
        assertTrue(testController.sqlString("C:\\dir\\|t|i\\").contains("','C:\\\\dir\\\\','C:\\\\dir\\\\','t','i\\\\','"));
        assertTrue(testController.sqlString("plain").contains("','plain','plain','plain','plain','"));
    }
}
