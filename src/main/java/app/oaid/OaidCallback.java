package app.oaid;

/**
 * oaid获取结果的回调
 *
 */
public interface OaidCallback {
}
