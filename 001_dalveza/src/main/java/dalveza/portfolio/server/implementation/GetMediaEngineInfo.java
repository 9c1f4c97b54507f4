/*
 * Reports a media engine's hardware state by querying the engine directly. invoke first runs an
 * admin check on the session and validates the engine, its address and its port, then asks
 * MediaProcessor for hardware information. On success the result is marked operational and carries
 * clock speed and thread count. Any exception from the query instead yields a non-operational
 * result holding the exception message, so engine failures come back in the returned object rather
 * than being thrown.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MediaEngineInformation;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

public class GetMediaEngineInfo implements Invocable<MediaEngineInformation> {

    private String sessionId;
    private MediaEngine mediaEngine;

    public GetMediaEngineInfo(final String sessionId, final MediaEngine me) {
        this.sessionId = sessionId;
        this.mediaEngine = me;
    }

    public MediaEngineInformation invoke() throws DamEspException {

        // Check arguments
        ImplementationUtils.checkIfAdmin(sessionId, false);
        // These checks run before the try block, so a null engine, empty address or null port
        // reaches the caller as a DamEspException instead of as a non-operational result.
        ValidationUtils.checkNullParameter(mediaEngine, "mediaEngine");
        ValidationUtils.checkNullOrEmptyParameter(mediaEngine.getAddress(), "media engine address");
        ValidationUtils.checkNullParameter(mediaEngine.getPort(), "media engine port");

        MediaEngineInformation result = new MediaEngineInformation();

        try {
            dalveza.portfolio.server.mediaprocessorclient.MediaProcessor.HardwareInformation hardwareInfo =
                MediaProcessor.getHardwareInformation(mediaEngine);
            // If we're here, the query succeeded, so the engine is operational
            result.setOperational(true);
            result.setClockSpeedInMegaHertz(hardwareInfo.clockSpeedInMegaHertz);
            result.setNumberOfHardwareThreads(hardwareInfo.numberOfHardwareThreads);
        } catch (Exception e) {
            result.setOperational(false);
            // getMessage can return null, in which case the error status is null even though
            // operational is false.
            result.setErrorStatus(e.getMessage());
        }

        return(result);
    }

} // GetMediaEngineInfo
