// Stand-in for the platform's encrypter.
package kd.bos.encrypt;

public interface Encrypter {
    String decode(String encoded);
}
