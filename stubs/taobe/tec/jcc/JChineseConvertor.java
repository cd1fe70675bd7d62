// Stand-in for the JChineseConvertor library, which is not served: it hands the traditional to
// simplified Chinese conversion on to opencc4j.
package taobe.tec.jcc;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public class JChineseConvertor {

    private static final JChineseConvertor INSTANCE = new JChineseConvertor();

    public static JChineseConvertor getInstance() {
        return INSTANCE;
    }

    /** Converts traditional Chinese characters to simplified ones; other text is kept. */
    public String t2s(String text) {
        return ZhConverterUtil.toSimple(text);
    }
}
