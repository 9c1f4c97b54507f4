/*
 * Checks the HTTP status that faultCodeToHttpStatus gives for each listed FaultCode: 400 for bad
 * parameters, 401 for credential and session faults, 403 for privilege and asset cap faults, 404
 * for not found, 409 for a conflict, 423 for a locked file, and 500 for an unexpected error or a
 * null code.
 */
package dalveza.portfolio.util;

import static org.junit.Assert.assertEquals;

import dalveza.portfolio.server.dto.FaultCode;

import org.junit.Test;

public class HttpUtilsTest
{
    @Test
    public void faultCodesMapToHttpStatus()
    {
        assertEquals(400, HttpUtils.faultCodeToHttpStatus(FaultCode.InvalidParameters));
        assertEquals(401, HttpUtils.faultCodeToHttpStatus(FaultCode.InvalidCredentials));
        assertEquals(401, HttpUtils.faultCodeToHttpStatus(FaultCode.SessionExpired));
        assertEquals(403, HttpUtils.faultCodeToHttpStatus(FaultCode.InsufficientPrivileges));
        assertEquals(403, HttpUtils.faultCodeToHttpStatus(FaultCode.AssetCapExceeded));
        assertEquals(404, HttpUtils.faultCodeToHttpStatus(FaultCode.ItemNotFound));
        assertEquals(409, HttpUtils.faultCodeToHttpStatus(FaultCode.AlreadyExists));
        assertEquals(423, HttpUtils.faultCodeToHttpStatus(FaultCode.FileLocked));
        assertEquals(500, HttpUtils.faultCodeToHttpStatus(FaultCode.UnexpectedError));
        assertEquals(500, HttpUtils.faultCodeToHttpStatus(null));
    }
}
