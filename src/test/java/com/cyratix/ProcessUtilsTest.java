/*
 * Runs echo through ProcessUtils.runCmd and checks for exit status 0 and captured output in which
 * the doubled space produced no empty argument.
 */
package com.cyratix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProcessUtilsTest {

    @Test
    void commandLineRunsTheProgramWithItsArguments() {
        StringBuilder output = new StringBuilder();
        assertEquals(0, ProcessUtils.runCmd("echo  one two", output));
        assertEquals("one two\n", output.toString());
    }
}
