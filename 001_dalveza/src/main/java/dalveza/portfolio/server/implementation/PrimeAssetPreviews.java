/*
 * Queues background generation of previews for the given assets of a catalog after checking the
 * session. The call returns once the task is submitted, not when the previews exist. An AssetFault
 * from submission becomes a DamEspException that keeps its fault code, message and cause.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.AsyncPreviewUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrimeAssetPreviews implements Invocable<Void>
{
	private static final Logger log = LoggerFactory.getLogger(PrimeAssetPreviews.class);

	private String sessionId;
	private String catalogId;
	private String[] assetIds;

	public PrimeAssetPreviews(String sessionId, String catalogId, String[] assetIds)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.assetIds = assetIds;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		if (log.isDebugEnabled())
		{
			// Concatenating the array logs its reference, not the asset ids it holds.
			log.debug("[PrimeAssetPreviews] params={catalogId=" + catalogId + ", assetIds=" + assetIds + "}.");
		}

		ImplementationUtils.checkSessionId(sessionId, catalogId);

		try
		{
			AsyncPreviewUtils.submitPrimeAssetsTask(new AsyncPreviewUtils.PrimeAssetPreviewsTask(catalogId, assetIds, sessionId));
		}
		catch (AssetFault af)
		{
			throw new DamEspException(af.getFaultCode(), af.getMessage(), af.getCause());
		}

		return null;
	}
}
