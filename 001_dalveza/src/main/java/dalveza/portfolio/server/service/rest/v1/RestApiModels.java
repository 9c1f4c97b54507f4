/*
 * Request and response shapes for the v1 REST API, kept as static classes with public fields and
 * described to OpenAPI through @Schema names, examples and allowed values. Query models nest:
 * AssetQueryModel holds one assetQueryTerm, which may hold further terms as subqueries, plus a
 * SortOptionsModel. RunJobRequestModel and UpdateAssetFieldValuesRequestModel reuse
 * AssetQueryModel to select the assets they act on.
 */
package dalveza.portfolio.server.service.rest.v1;

import dalveza.portfolio.server.dto.AssetVersionSummary;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.QueryOperator;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

public class RestApiModels {
	
	@Schema(name="assetQuery")
	public static class AssetQueryModel {
		
		@Schema(
			example="379",
			description="A optional gallery ID to search within",
			nullable=true 
		)
		public String galleryId;
		
		/**
		 * Root of the query tree; nested conditions go in its subqueries.
		 */
		public assetQueryTerm term;
		
		@Schema(example="20")
		public int pageSize;
		
		@Schema(example="0")
		public int startingIndex;
		
		@Schema(example="[ \"Filename\", \"File Size\" ]",description="Metadata fields to return")
		public String[] fields;
		
		public SortOptionsModel sortOptions;
	}
	
	/**
	 * Uses the same operator, field, values and subqueries keys that AssetQueryTermToJSONObject
	 * writes for a term.
	 */
	public static class assetQueryTerm {
		
		@Schema(example="equalValue")
		public QueryOperator operator;
		
		@Schema(example="Keywords")
		public String field;
		
		@Schema(example="[ \"dog\" ]")
		public String[] values;
		
		@Schema(example="[]")
		public assetQueryTerm[] subqueries;
		
	}
	
	
	@Schema(name="sortOptions")
	public static class SortOptionsModel {
		
		@Schema(example="Cataloged")
		public String field;
		
		/**
		 * AssetQueryToJSONObject writes order as "asc" or "desc" from a boolean, matching the
		 * allowed values here.
		 */
		@Schema(
			example="asc",
			allowableValues={"asc","desc"},
			nullable=true
		) 
		public String order;
	}
	
	
	@Schema(name="removeAssets")
	public static class removeAssets {
		/**
		 * Takes only a gallery and a term, without the paging, fields and sort options of
		 * AssetQueryModel.
		 */
		public RemoveAssetsQuery query;
	}
	
	
	public static class RemoveAssetsQuery {
		@Schema(
				example="379",
				description="A optional gallery ID to search within",
				nullable=true
		)
		public String galleryId;
		
		public assetQueryTerm term;
		
	}
	
	
	/**
	 * Matches the faultCode and message keys that AssetFaultMapper writes; that mapper can also
	 * add a details key.
	 */
	public static class ErrorResponse {
		public String faultCode;
		public String message;
	}
	
	public static class LoginRequest {
		public String userName;
		public String encryptedPassword;
	}
	
	public static class LoginResponse {
		public String session;
	}
	
	public static class JobIdResponse {
		public String jobId;
	}
	
	
	public static class RunJobRequestModel {
		public AssetQueryModel query;
		public Job job;
	}
	
	public static class LockAssetsRequestModel {
		public String[] values;
	}
	
	public static class LockAssetsResponseModel {
		public Map<Object,Object> failures;
	}
	
	
	public static class GetVersionsResponseModel {
		/**
		 * The results key matches the wrapper that AssetVersionSummaryListToJSONObject builds.
		 */
		public AssetVersionSummary[] results;
	}
	
	/**
	 * Same three keys as AssetVersionDiffMapper, which leaves out any that would be empty.
	 */
	public static class GetVersionDiffResponseModel {
		public Map<String, Object> additions;
		public Map<String, Object> deletions;
		public Map<String, Object> modifications;
	}
	
	
	public static class SubfolderOperationRequestModel {
		public String relativePath;
	}
	
	public static class DeleteSubfolderResultModel {
		public int numberOfLockedAssetsNotRemoved;
	}
	
	public static class MoveSubfolderRequestModel {
		public String relativePathSource;
		public String relativePathDestination;
		public String watchFolderIdSource;
		public String watchFolderIdDestination;
	}
	

	public static class UpdateAssetFieldValuesRequestModel {
		public boolean embed;
		public FieldValuesChange[] changes;
		public AssetQueryModel query;
	}
	
	public static class AssetDeletionModel {
		
		@Schema(example="image.jpg")
		public String filename;
		
		@Schema(example="402993")
		public String asset_id;
		
		@Schema(example="2018-08-01T20:00:36.629Z")
		public String timestamp;
	}
	
	public static class BrandingSettingsResponseModel {
		
		@Schema(example="true")
		public boolean useCustomBranding;
		
		@Schema(example="true")
		public boolean useCustomImage;
		
		@Schema(example="image.jpg")
		public String customImageFilename;
		
		@Schema(example="Portfolio Web")
		public String customTitle;
		
		@Schema(example="https://www.vendor.example")
		public String customURL;
		
		@Schema(example="009900")
		public String customBackgroundColor;
	}
	
}
