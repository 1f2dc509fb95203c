/*
 * Serializable holder of four string fields, each defaulting to an empty string, with a toString
 * that prints all four.
 */
package analytics.event;

import java.io.Serializable;

public class DeepLinkBean implements Serializable
{
    public String sc = "";
    public String mzc = "";
    public String mzs = "";
    public String dpl = "";

    @Override
    public String toString()
    {
        return "DeepLinkBean{" + "sc='" + sc + '\'' + ", mzc='" + mzc + '\'' + ", mzs='" + mzs +
                '\'' + ", dpl='" +
                dpl + '\'' + '}';
    }
}
