/*
 * Base for InMobi ad listeners that builds event JSON and pulls values out of InMobi ad objects by
 * reflection through the connector's agent. findFieldValue reads an object's first AdContainer
 * field and asks the agent to search inside it for a non-null field of the requested type, with a
 * limit of 5. It then returns the value of the first field of that result whose type holds an
 * ExecutorService field. The reflective steps report exceptions to the agent and return null
 * instead of throwing.
 */
package com.dralatec.traceback.integrations.inmobi;

import com.inmobi.ads.AdContainer;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseInMobiListener extends ConnectorAdListener
{

	BaseInMobiListener(DralatecConnector connector)
			throws UnsupportedEncodingException
	{
		super(connector);
	}

	final JSONObject buildEventJson(JSONObject eventJson, Advertising.AdType adType, String adUnit)
	{
		// Filled on first call and cached per instance, so later events reuse the same string
		// without calling getSdkVersionSafe again.
		if(sessionId == null)
			sessionId = getSdkVersionSafe();
		try
		{
			eventJson.put(decodeString("\0").intern(), sessionId);
			eventJson.put(decodeString("\0").intern(), adUnit);
			// A null adType passes null to put, and org.json then removes the key instead of
			// storing a value.
			eventJson.put(EVENT_KEY_AD_TYPE, adType != null ? adType.getValue() : null);
			eventJson.put(EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
			eventJson.put(EVENT_KEY_IV, getConnector().getConnectorVersion());
			eventJson.put(EVENT_KEY_SIV, getConnector().getSdkVersion());
		}
		catch(JSONException jsonexception)
		{
			// A JSON failure is only logged, and the partly filled object is still returned to the
			// caller.
			LogUtils.LogError(decodeString("").intern(),
					decodeString("").intern() + jsonexception.getLocalizedMessage());
		}
		return eventJson;
	}

	/**
	 * Prefers a.d() but falls back to a.e() when d() is missing from the loaded library
	 * (NoSuchMethodError) or returns null.
	 */
	private static String getSdkVersionSafe()
	{
		String s;
		try
		{
			s = com.inmobi.commons.a.a.d();
		}
		catch(NoSuchMethodError nosuchmethoderror)
		{
			return com.inmobi.commons.a.a.e();
		}
		if(s == null)
			s = com.inmobi.commons.a.a.e();
		return s;
	}

	final String readLongFieldAsString(Object obj)
	{
		if(obj == null)
			return null;
		try {
			// Finds a long field that is neither private nor protected, searching superclasses
			// too. A missing field makes getLong fail, and that failure is caught, reported and
			// turned into null.
			FieldDefinition fielddefinition = getAgent().createFieldDefBuilder()
					.setTypeToFind(Long.TYPE).addModifiersToExclude(Modifier.PRIVATE | Modifier.PROTECTED)
					.searchInSuperclass(true).build();
			return Long.toString(getAgent().getField(obj.getClass(), fielddefinition).getLong(obj));
		} catch (Exception exception) {
			getAgent().sendErrorForIntegration(decodeString("").intern(), decodeString("").intern(),
					getConnector().getConnectorDisplayName(), exception);
			return null;
		}
	}

	final Object findFieldValue(Object obj, Class type)
	{
		try {
			// A failure anywhere in this chain (lookup, cast or get) is reported and yields null.
			return findContainerFieldValue((AdContainer)getAgent().getFirstFieldOfType(
							obj, AdContainer.class).get(obj), type);
		} catch (Exception exception) {
			getAgent().sendErrorForIntegration(decodeString("").intern(), decodeString("").intern(),
					getConnector().getConnectorDisplayName(), exception);
			return null;
		}
	}

	private Object findContainerFieldValue(AdContainer adcontainer, final Class type) {
		try {
			ObjectField objectfield = getAgent().getObjectField(adcontainer,
					new ObjectFieldChecker() {

						@Override
						public final boolean check(ObjectField objectfield) {
							// Accepts a field only if its declared type is assignable to the
							// requested type and its current value is non-null.
							return type.isAssignableFrom(objectfield.getField().getType())
									&& objectfield.getValue() != null;
						}
					}, new FieldGetter() {

						@Override
						public final Field[] get(Object obj) {
							return getAgent().getFields(obj, true);
						}
					}, Arrays.asList(new String[] { decodeString("\0").intern() }), 5);
			// If no field matches, the method falls through to null without reporting anything.
			if(objectfield != null) 
			{
				return findExecutorFieldValue(objectfield.getValue());
			}
		} catch (Exception exception) {
			getAgent().sendErrorForIntegration(decodeString("").intern(), decodeString("").intern(),
					getConnector().getConnectorDisplayName(), exception);
		}
		return null;
	}

	// Returns the value of the first field whose type holds an ExecutorService
	final Object findExecutorFieldValue(Object obj) {
		if(obj != null)
			try
			{
				// Candidates are non-static, non-final fields of any object type, because
				// exact-type matching is off.
				FieldDefinition fielddefinition = getAgent().createFieldDefBuilder()
						.setTypeToFind(Object.class).searchForExactType(false)
						.addModifiersToExclude(Modifier.STATIC | Modifier.FINAL).build();
				List list = getAgent().getFields(obj.getClass(), fielddefinition);
				FieldDefinition executorDefinition = getAgent().createFieldDefBuilder()
						.setTypeToFind(ExecutorService.class)
						.searchInSuperclass(true).build();
				Iterator iterator = list.iterator();
				Field field;
				// Tries the candidates in list order. A field whose type has no ExecutorService
				// field is skipped, and if the list runs out, field is null and the method returns
				// null.
				do
				{
					if(iterator.hasNext())
					{
						field = (Field)iterator.next();
						if(getAgent().getField(field.getType(), executorDefinition) == null)
							continue;
					} else
					{
						field = null;
					}
					if(field != null)
						return field.get(obj);
					return null;
				} while(true);
			}
			catch(Exception exception)
			{
				getAgent().sendErrorForIntegration(decodeString("").intern(), decodeString("").intern(),
						getConnector().getConnectorDisplayName(), exception);
			}
		return null;
	}

	/**
	 * The connector must be an InMobiConnector, or the first cast throws ClassCastException before
	 * any value is set.
	 */
	final void setEventDetails(String adTitle, Advertising.AdType adType, String adUnit, JSONObject settings, boolean ready)
	{
		((InMobiConnector)getConnector()).setAdTitle(adTitle);
		((InMobiConnector)getConnector()).setAdType(adType);
		((InMobiConnector)getConnector()).setAdUnit(adUnit);
		((InMobiConnector)getConnector()).setSettings(settings);
		((InMobiConnector)getConnector()).setReady(ready);
	}

	// Each char after the first is XORed with its index times the first char and the key
	private static String decodeString(String s)
	{
		char chars[];
		if(s != null)
			chars = s.toCharArray();
		else
			chars = null;
		char first = chars[0];
		// The cast to char keeps only the low 16 bits of each XOR result.
		char decoded[] = new char[-1 + chars.length];
		for(int j = 1; j < chars.length; j++)
		{
			decoded[j - 1] = (char)(chars[j] ^ j * first ^ xorKey);
		}

		return new String(decoded);
	}

	private String sessionId;
	private static long xorKey = -2971466914277977737L;

}
