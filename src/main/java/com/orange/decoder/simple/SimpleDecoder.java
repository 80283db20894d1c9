/*
 * Base for decoders that produce a JsonObject and can reshape it through an optional Mustache
 * output template. Subclasses implement decode and call applyOutputTemplate, which keeps the
 * decoded object when no template is set. Otherwise it converts the object to a map and refuses
 * templating when a top-level string value contains '{' or '('. It then renders the template with
 * the helper objects and the map as scopes, optionally evaluates arithmetic strings with exp4j,
 * and reparses the text as a JsonObject. Any step yielding null falls back to the untemplated
 * object with templatingOK false, and the static helper map and Gson instance are shared by all
 * instances.
 */
package com.orange.decoder.simple;

import com.fasterxml.jackson.core.type.TypeReference;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orange.decoder.DataMessageDecoder;
import com.orange.decoder.exception.DecodingException;
import com.orange.iaes.commons.json.JsonEncodingException;
import com.orange.iaes.commons.json.JsonUtils;
import com.orange.iaes.logging.ErrorCode;
import com.orange.iaes.utils.MarkerUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

import org.apache.commons.lang3.StringUtils;

@Data
@Slf4j
@AllArgsConstructor
@NoArgsConstructor
public abstract class SimpleDecoder implements DataMessageDecoder {

	/**
	 * Scope objects exposing math, toUpperCase and toLowerCase as Mustache lambdas; filled once in
	 * the static initializer and shared by every instance.
	 */
	private static final HashMap<String, Object> TEMPLATING_FUNCTION_MAP = new HashMap<>();

	private String outputTemplate = null;
	/**
	 * A Boolean wrapper: a null value disables math evaluation, because only Boolean.TRUE enables
	 * it.
	 */
	private Boolean mathEvalEnabled = true;

	protected static final Gson gson = new GsonBuilder().create();
	private final MustacheFactory mf = new DefaultMustacheFactory();

	public JsonObject toJsonObject(String encodedValue, Object wholeDataMessage) throws DecodingException {
		return decode(encodedValue, wholeDataMessage).getResult();
	}
	@Override
	public abstract SimpleDecoderResult decode(String encodedValue, Object wholeDataMessage) throws DecodingException;

	public final String toJson(String encodedValue, Object wholeDataMessage) throws DecodingException {
		return gson.toJson(toJsonObject(encodedValue, wholeDataMessage));
	}

	protected SimpleDecoderResult applyOutputTemplate(JsonObject decoded) {

		// templatingOK is null when no template is configured, false when templating failed and
		// the raw decoded object is kept, and true when the rendered object replaces it.
		if (StringUtils.isEmpty(outputTemplate)) {
			return SimpleDecoderResult.builder()
					.result(decoded)
					.templatingOK(null)
					.build();
		} else {
			JsonObject templateResult = applyMustach(outputTemplate, decoded);
			if (templateResult == null) {
				return SimpleDecoderResult.builder()
						.result(decoded)
						.templatingOK(false)
						.build();
			} else {
				return SimpleDecoderResult.builder()
						.result(templateResult)
						.templatingOK(true)
						.build();
			}
		}

	}

	private JsonObject applyMustach(String template, JsonObject decoded) {
		HashMap<String, Object> decodedHashMap;
		try {
			decodedHashMap = jsonObjectToHashMap(decoded);
		} catch (JsonEncodingException e) {
			log.warn(MarkerUtils.marker(ErrorCode.ILLEGAL_STATE_ERROR),"Failure when converting JSonObject '{}' in HashMap : {} ", decoded,e.getMessage());
			return null;
		}
		// do not apply Mustach if any of the input value could contain a math expression or parameters for function call
		if (!checkSafeDecodedValuesForTemplating(decodedHashMap)) {
			log.debug("Found potential security issues, do not apply Mustache");
			return null;
		}

		Writer writer = new StringWriter();

		try {
			Mustache mustache = mf.compile(new StringReader(template), null);
			// Helper objects come first and the decoded map last, so template names can reach both
			// the helper methods and the decoded fields.
			List<Object> scopesList =  new ArrayList<>(TEMPLATING_FUNCTION_MAP.values());
			scopesList.add(decodedHashMap);
			mustache.execute(writer, scopesList.toArray());
		} catch (Exception e){
			log.debug("cannot apply mustache : {} ", e.getMessage());
			return null;
		}

		// Example: a rendered field "temp": "20*2" becomes 40.0 after mathEval, since exp4j
		// evaluates to a double.
		String result  = Boolean.TRUE.equals(mathEvalEnabled)? mathEval(writer.toString()): writer.toString();

		// Transform result into Json Message for output if necessary
		try {
			// Output that is valid JSON but not an object, such as an array, makes getAsJsonObject
			// throw and so also yields null.
			return JsonParser.parseString(result).getAsJsonObject();
		} catch (Exception e) {
			log.debug("Templating result is not a valid Json : {} ", writer);
			return null;
		}

	}

	private boolean checkSafeDecodedValuesForTemplating(HashMap<String, Object> decodedHashMap) {
		// study each key - value node to find potential injection configuration
		return decodedHashMap.values().stream()
				.noneMatch(this::isNotSafe);
	}

	private boolean isNotSafe(Object value){
		if (value instanceof String){
			// Either character rejects the value; numbers, booleans and nested maps or lists
			// return false here.
			return ((String) value).contains("{") || ((String) value).contains("(");
		}
		return false;
	}

	private String mathEval(String json) {
		// If input json is not a Json Object (ie : json array) then return input
		try {
			HashMap<String, Object> map = JsonUtils.decode(json, new TypeReference<HashMap<String, Object>>() {});
			// Each top-level value is rewritten by compute, which descends into nested maps and
			// lists.
			map.replaceAll(this::compute);
			return JsonUtils.encode(map);
		} catch (JsonEncodingException e) {
			log.debug("cannot do math evaluation of input string, not a Json Object : {}",json);
			return json;
		}
	}

	/**
	 * Strings that exp4j cannot build, validate or evaluate are kept as is; nested maps are
	 * rewritten in place, while lists are replaced by new lists with null passed as the unused
	 * key.
	 */
	private Object compute(String k, Object v) {
		if (v instanceof String) {
			try {
				return math((String) v);
			} catch (Exception e) {
				log.trace("cannot evaluate : {} ", v);
				return v;
			}
		} else {
			if (v instanceof HashMap) {
				((HashMap) v).replaceAll((BiFunction<String, Object, Object>) this::compute);
				return v;
			} else {
				if(v instanceof List) {
					return ((List) v).stream().map(x-> compute(null, x)).collect(Collectors.toList());
				} else {
					return v;
				}
			}
		}
	}


	private static Object math(String v) {
		// Example: "3+4" builds, validates and evaluates to the double 7.0, while an expression
		// that fails validation returns the input string.
		Expression exp = new ExpressionBuilder(v).build();
		ValidationResult validate = exp.validate();
		if (!validate.isValid()) {
			log.trace("Not a valid math expression :{} ", v);
			return v;
		}
		return exp.evaluate();
	}

	/**
	 * Backs the math template lambda, which must return text, so any exception yields the input
	 * string instead.
	 */
	private static Object safeMath(String v) {
		try {
			return math(v);
		} catch (Exception e) {
			return v;
		}
	}

	private static String safeUpperCase(String s) {
		if (StringUtils.isEmpty(s)) {
			return "";
		} else {
			return s.toUpperCase(Locale.ROOT);
		}
	}

	private static String safeLowerCase(String s) {
		if (StringUtils.isEmpty(s)) {
			return "";
		} else {
			return s.toLowerCase(Locale.ROOT);
		}
	}

	static {
		// Mustache calls each zero-argument method to get a Function and applies it to the
		// section's text, so {{#toUpperCase}}abc{{/toUpperCase}} gives ABC.
		TEMPLATING_FUNCTION_MAP.put("math", new Object() {
		    Function<String, String> math() {
				return (input) -> safeMath(input).toString();
			}
		});
		TEMPLATING_FUNCTION_MAP.put("toUpperCase", new Object() {
		    public Function<String, String> toUpperCase() {
				return SimpleDecoder::safeUpperCase;
			}
		});
		TEMPLATING_FUNCTION_MAP.put("toLowerCase", new Object() {
		    Function<String, String> toLowerCase() {
				return SimpleDecoder::safeLowerCase;
			}
		});
	}

	HashMap<String, Object> jsonObjectToHashMap(JsonObject json) throws JsonEncodingException {
		// Round-trips through a JSON string so Gson's tree becomes Jackson maps, lists, strings,
		// numbers and booleans that Mustache and compute can walk.
		return JsonUtils.decode(gson.toJson(json), new TypeReference<HashMap<String, Object>>() {});
	}
}
