/*
 * Each test writes a DTO with a v1 mapper, turns the JSONObject into text and parses that text
 * again. It then reads the result with the matching admin-server mapper and compares fields. A
 * member name or value form that the writer and reader disagree on shows up as a wrong or missing
 * field. FieldDefinition is tried with flat and nested predefined values, Catalog with details and
 * MediaEngine with a numeric port. The last test feeds JsonObjectToRtiEvent hand-written JSON, to
 * check which members it needs.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToCatalog;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToFieldDefinition;
import dalveza.portfolio.admin.server.service.rest.mappers.JSONObjectToMediaEngine;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.RtiEvent;

import java.util.Arrays;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/**
 * The v1 mappers write what the admin server's readers read back (through the JSON text).
 */
public class MapperRoundTripTest {

	@Test
	public void fieldDefinitionRoundTripsWithPredefinedAndNestedValues() throws Exception {
		FieldDefinition fd = new FieldDefinition();
		fd.setId("12");
		fd.setSystemName("Keywords");
		fd.setType(0);
		fd.setMaxLength(80);
		fd.setMultivalued(true);
		fd.setSearchable(true);
		fd.setEmbeddable(true);
		fd.setHasPredefinedValues(true);
		fd.setPredefinedValues(Arrays.asList("red", "blue"));
		fd.setDefaultValues(Arrays.asList("red"));
		fd.setHierarchical(true);
		NestedValue animals = new NestedValue("animals");
		animals.setId("5");
		NestedValue cats = new NestedValue("cats");
		cats.setId("6");
		cats.setParentId("5");
		animals.setChildren(Arrays.asList(cats));
		// A two-level tree: animals (id 5) holds cats, whose parent id is 5.
		fd.setNestedPredefinedValues(Arrays.asList(animals));

		// Going through toString and a new JSONObject means the reader sees only what the JSON
		// text carries, not Java objects the writer placed in the JSON structure.
		String text = new FieldDefinitionToJSONObject().map(fd).toString();
		FieldDefinition back = new JSONObjectToFieldDefinition().map(new JSONObject(text));

		assertEquals("12", back.getId());
		assertEquals("Keywords", back.getSystemName());
		assertEquals(80, back.getMaxLength());
		assertTrue(back.isMultivalued() && back.isSearchable() && back.isEmbeddable());
		// The test never set these flags, so each must read back false.
		assertFalse(back.isSortable() || back.isSystemField() || back.getUsePredefinedOnly());
		assertEquals(Arrays.asList("red", "blue"), back.getPredefinedValues());
		assertEquals(Arrays.asList("red"), back.getDefaultValues());
		// The nested values keep their tree shape. The top value has no parent id, and the child
		// brings back the parent id 5 it was given.
		NestedValue animalsBack = back.getNestedPredefinedValues().get(0);
		assertEquals("animals", animalsBack.getValue());
		assertNull(animalsBack.getParentId());
		assertEquals("cats", animalsBack.getChildren().get(0).getValue());
		assertEquals("5", animalsBack.getChildren().get(0).getParentId());
	}

	@Test
	public void catalogAndMediaEngineRoundTrip() throws Exception {
		Catalog catalog = new Catalog();
		catalog.setCatalogId("C-1");
		catalog.setName("Photos");
		// Details are keyed by CatalogDetail and held as text, so the flag is "true" as a string
		// on both sides.
		catalog.setDetail(CatalogDetail.storageType, "Vault");
		catalog.setDetail(CatalogDetail.isVersioningEnabled, "true");
		catalog.setDetail(CatalogDetail.collation, "de");
		Catalog catalogBack = new JSONObjectToCatalog().map(new JSONObject(new CatalogToJSONObject().map(catalog).toString()));
		assertEquals("C-1", catalogBack.getCatalogId());
		assertEquals("Photos", catalogBack.getName());
		assertEquals("Vault", catalogBack.getDetail(CatalogDetail.storageType));
		assertEquals("true", catalogBack.getDetail(CatalogDetail.isVersioningEnabled));
		assertEquals("de", catalogBack.getDetail(CatalogDetail.collation));

		MediaEngine me = new MediaEngine();
		me.setUuid("ME-1");
		me.setAddress("10.0.0.5");
		// 40372 must come back as the same int after the JSON text round trip.
		me.setPort(40372);
		me.setEnabled(true);
		me.setType("External");
		MediaEngine meBack = new JSONObjectToMediaEngine().map(new JSONObject(new MediaEngineToJSONObject().map(me).toString()));
		assertEquals("ME-1", meBack.getUuid());
		assertEquals("10.0.0.5", meBack.getAddress());
		assertEquals(40372, meBack.getPort());
		assertTrue(meBack.getEnabled());
		assertEquals("External", meBack.getType());
	}

	@Test
	public void rtiEventNeedsCategoryAndNameAndReadsListData() throws Exception {
		RtiEvent event = new JsonObjectToRtiEvent().map(new JSONObject(
				"{\"category\": \"client\", \"name\": \"export\", \"listData\": [{\"name\": \"format\", \"value\": \"pdf\"}]}"));
		assertEquals("client", event.getCategory());
		assertNull(event.getStringData());
		assertNull(event.getNumberData());
		assertEquals("format", event.getListData()[0].getName());
		assertEquals("pdf", event.getListData()[0].getValue());

		try {
			// This object has a name but no category, so map must throw JSONException.
			new JsonObjectToRtiEvent().map(new JSONObject("{\"name\": \"export\", \"numberData\": 3}"));
			// AssertionError is not a JSONException, so it escapes the catch below and fails the
			// test when the event is accepted.
			throw new AssertionError("an event without category was accepted");
		} catch (JSONException expected) {
		}
	}
}
