/*
 * Declares one method that turns a string-to-string parameter map into a single string.
 */
package com.pritelor.sdk.upgrade.data.source;

import java.util.Map;

public interface INetEncrypt {
    String encrypt(Map<String,String> param);
}
