/*
 * Turns a UTF-8 text file of pipe-separated lines into a script of insert statements for the
 * md_woe table, one statement per input line; main runs reader on fixed paths and prints whether
 * it succeeded.
 */
package com.renvavia.SpringMVCTemplate.controller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class testController {


    /**
     * Returns false, after printing the stack trace, on any IOException and true otherwise;
     * readLine strips line endings and newLine appends the platform one after each statement.
     */
    public static Boolean reader(String filePath, String outPath) {
        BufferedReader reader = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            reader = new BufferedReader(inputStreamReader);
            String tempString = null;
            FileWriter out = new FileWriter(outPath);
            BufferedWriter bw = new BufferedWriter(out);

            while ((tempString = reader.readLine()) != null) {
                String s = sqlString(tempString);
                bw.write(s);
                bw.newLine();

            }
            bw.flush();//刷新该流的缓冲
            bw.close();
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // After a normal run the reader is already closed and closing it again has no effect;
            // this branch matters when an exception skipped the close above.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return true;

    }


    public static String sqlString(String str) {

        String modl_uuid = getUUID();
        // Fields come from the line's ends: for a|b|c, key is a, typ b and info c, while for
        // a|x|b|c the x is dropped. A line with no pipe yields the whole line for all three.
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again.
        String woe_key = StringUtils.substringBefore(str, "|").replace("\\", "\\\\").replace("'", "\\'");

        String s1 = StringUtils.substringBeforeLast(str, "|");
        String woe_typ = s1.substring(s1.lastIndexOf("|") + 1).replace("\\", "\\\\").replace("'", "\\'");

        // Backslashes and quotes are backslash-escaped so the values stay inside the single-quoted SQL
        // literals. Only info also escapes double quotes.
        String woe_info = str.substring(str.lastIndexOf("|") + 1).replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");

        String woe_crt_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The null values are concatenated unquoted, which puts the SQL keyword NULL in the
        // statement; woe_key also fills woe_dsc.
        String woe_upd_time = null;
        String woe_creator = "admin";
        String woe_updater = null;

        String sqlString = "insert into `md_woe` (`modl_uuid`, `woe_key`, `woe_dsc`, `woe_typ`, `woe_info`, `woe_crt_time`, `woe_upd_time`, `woe_creator`, `woe_updater`) values('"
                + modl_uuid + "','" + woe_key + "','" + woe_key + "','" + woe_typ + "','" + woe_info + "','" +
                woe_crt_time + "'," + woe_upd_time + ",'" + woe_creator + "'," + woe_updater + ");";
        return sqlString;
    }


    public static String getUUID() {
        // A fresh random UUID for each line, as 32 hex digits with the hyphens removed.
        String uuid = UUID.randomUUID().toString().trim().replaceAll("-", "");
        return uuid;
    }


    public static void main(String[] args) {

        Boolean reader = reader("/Users/demo/Desktop/0803/woe_dict 示例.json", "/Users/demo/Desktop/ssss.sql");
        System.out.println(reader);


    }
}
