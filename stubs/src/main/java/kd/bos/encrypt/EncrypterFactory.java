// Stand-in for the platform's encrypter factory; the encoding here is Base64 of the UTF-8 text.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncrypterFactory {
    public static Encrypter getEncrypter() {
        return s -> s == null ? null : new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
