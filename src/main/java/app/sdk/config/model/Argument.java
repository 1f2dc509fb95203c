/*
 * One key/value entry from the configuration, with flags read from its urlEncode and isRequired
 * tags; toString prints all four.
 */
package app.sdk.config.model;

public class Argument {

    public String key = "";
    public String value = "";
    public boolean urlEncoded; // 对应配置中的 urlEncode
    public boolean required; // 对应配置中的 isRequired

    @Override
    public String toString() {
        return "[ key:" + this.key + ",value:" + this.value + ",encode:" + this.urlEncoded + ",require:" + this.required + " ]";
    }
}
