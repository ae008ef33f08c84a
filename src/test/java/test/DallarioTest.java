/*
 * Checks that Dallario hands inputs back front first and joins outputs with single spaces.
 */
package test;

import org.junit.Assert;
import org.junit.Test;

import program.Dallario;

public class DallarioTest {

@Test
public void testGet29() {
    Dallario lh = new Dallario("1 2 3");
    Assert.assertEquals("From: Dallario line: 31", 1, lh.get());
    Assert.assertEquals("From: Dallario line: 32", 2, lh.get());
    Assert.assertEquals("From: Dallario line: 33", 3, lh.get());
}

@Test
public void testPut48() {
    // One input, 123; output starts empty, so the first put shows alone as "1".
    Dallario lh = new Dallario("123");
    lh.put(1);
    Assert.assertEquals("From: Dallario line: 51", "1", lh.toString());
    lh.put(2);
    Assert.assertEquals("From: Dallario line: 53", "1 2", lh.toString());
}
}
