/* Stand-in for the host platform: the languages a request can carry. */
package kd.bos.context;

public enum Lang {
    zh_CN
}
