/*
 * Stand-in for the host's web-client helper: a reader over the request body in the request's
 * character encoding (UTF-8 when the request names none).
 */
package com.me.devicemanagement.framework.webclient.common;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class SYMClientUtil {

    /** The given reader is not used: the body is read from the request's input stream. */
    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException {
        String encoding = request.getCharacterEncoding();
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new InputStreamReader(request.getInputStream(), charset);
    }
}
