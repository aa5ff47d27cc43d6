/*
 * Holds a JSON key sequence in the format Combo parses: right pressed, released and pressed again,
 * up tapped, down held while Y is tapped, then down and right released, each followed by its pause
 * in milliseconds.
 */
package cn.elreza.ko.gp.vo;

public class ComboList {

    public static final String JUMP_JSON_COMMBO_SEQUENCE = 
              "[{\"code\":22,\"action\":0,\"duration\":20,\"des\":\"\u2192\"},"
            + "{\"code\":22,\"action\":1,\"duration\":1,\"des\":\"\u2192\"},"
            + "{\"code\":22,\"action\":0,\"duration\":20,\"des\":\"\u2192\"},"
            + "{\"code\":19,\"action\":0,\"duration\":40,\"des\":\"\u2191\"},"
            + "{\"code\":19,\"action\":1,\"duration\":1,\"des\":\"\u2191\"},"
            + "{\"code\":20,\"action\":0,\"duration\":10,\"des\":\"\u2193\"},"
            + "{\"code\":100,\"action\":0,\"duration\":20,\"des\":\"Y\"},"
            + "{\"code\":100,\"action\":1,\"duration\":1,\"des\":\"Y\"},"
            + "{\"code\":20,\"action\":1,\"duration\":1,\"des\":\"\u2193\"},"
            + "{\"code\":22,\"action\":1,\"duration\":1,\"des\":\"\u2192\"}]";
    
    
    
}
