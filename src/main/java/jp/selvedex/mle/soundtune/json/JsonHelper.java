/*
 * Reads typed values from Gson elements in two modes: the get methods throw MalformedDataException
 * carrying entryName when the element is null or not of the expected kind, and the opt methods log
 * entryName through Logger2 and return a fallback or null. The kind checks are strict, so a quoted
 * "5" is rejected where a number is expected and the number 5 where a string is expected, even
 * though Gson's own getAs calls would convert them. JSON null fails every check.
 */
package jp.selvedex.mle.soundtune.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.error.MalformedDataException;

/**
 * entryName の値が期待した型で存在しない場合に例外を発生させるjsonヘルパークラス
 */

public class JsonHelper {
    private static final String TAG = "ASP[" + JsonHelper.class.getSimpleName() + "]";

    /**
     * Throws MalformedDataException carrying entryName when the element is null or not a JSON object;
     * callers never receive null.
     */
    @NonNull
    public static JsonObject getJsonObject(@Nullable JsonElement jsonElement, @NonNull String entryName) throws MalformedDataException{
        if(jsonElement == null || !jsonElement.isJsonObject()){
            throw new MalformedDataException(entryName);

        }

        return jsonElement.getAsJsonObject();
    }

    @NonNull
    public static JsonArray getJsonArray(@Nullable JsonElement jsonElement, @NonNull String entryName) throws MalformedDataException{

        if(jsonElement == null || !jsonElement.isJsonArray()){
            throw new MalformedDataException(entryName);
        }
        return jsonElement.getAsJsonArray();
    }

    @Nullable
    public static JsonArray optJsonArray(@Nullable JsonElement jsonElement, @NonNull String entryName){
        // Unlike getJsonArray, a missing or non-array value is logged as an error and null
        // returned, so callers must check for null.
        if(jsonElement == null || !jsonElement.isJsonArray()){
            Logger2.logError(TAG, entryName);
            return null;
        }

        return jsonElement.getAsJsonArray();
    }

    public static boolean getBoolean(@Nullable JsonElement jsonElement, @NonNull String entryName) throws MalformedDataException {
        if(!isBooleanPrimitive(jsonElement)){
            throw new MalformedDataException(entryName);
        }
        // isBooleanPrimitive already ruled out null, so the dereference cannot fail.
        return jsonElement.getAsBoolean();
    }
    public static int getInt(@Nullable JsonElement jsonElement, @NonNull String entryName) throws MalformedDataException{
        if(!isNumberPrimitive(jsonElement)){
            throw new MalformedDataException(entryName);
        }
        // Only the kind is checked, not whether the value fits an int or has a fractional part.
        return jsonElement.getAsInt();
    }
    public static float getFloat(@Nullable JsonElement jsonElement, @NonNull String entryName) throws MalformedDataException {
        if(!isNumberPrimitive(jsonElement)){
            throw new MalformedDataException(entryName);
        }
        return jsonElement.getAsFloat();
    }
    @NonNull
    public static String getString(@Nullable JsonElement jsonElement, @NonNull String entryName) throws MalformedDataException {
        if(!isStringPrimitive(jsonElement)){
            throw new MalformedDataException(entryName);
        }
        return jsonElement.getAsString();
    }
    /**
     * Returns a boxed Byte; as with getInt, the value's range is not checked.
     */
    public static Byte getByte(@Nullable JsonElement jsonElement, @NonNull String entryName) throws MalformedDataException {
        if(!isNumberPrimitive(jsonElement)){
            throw new MalformedDataException(entryName);
        }
        return jsonElement.getAsByte();
    }
    public static long getLong(@Nullable JsonElement jsonElement, @NonNull String entryName) throws MalformedDataException {
        if(!isNumberPrimitive(jsonElement)){
            throw new MalformedDataException(entryName);
        }
        return jsonElement.getAsLong();
    }

    /**
     * An absent optional value is logged as an error too, not only a wrongly typed one.
     */
    public static boolean optBoolean(@Nullable JsonElement jsonElement, boolean fallback, @NonNull String entryName) {
        if(isBooleanPrimitive(jsonElement)){
            return jsonElement.getAsBoolean();
        }else{
            Logger2.logError(TAG, entryName);
            return fallback;
        }
    }

    private static boolean isStringPrimitive(JsonElement jsonElement){
        // The cast holds because isJsonPrimitive was true just before it.
        return jsonElement != null && jsonElement.isJsonPrimitive() && ((JsonPrimitive)jsonElement).isString();
    }

    private static boolean isBooleanPrimitive(JsonElement jsonElement){
        return jsonElement != null && jsonElement.isJsonPrimitive() && ((JsonPrimitive)jsonElement).isBoolean();
    }

    public static int optInt(@Nullable JsonElement jsonElement, int fallback, @NonNull String entryName) {
        if(isNumberPrimitive(jsonElement)){
            return jsonElement.getAsInt();
        }else{

            Logger2.logError(TAG, entryName);
            return fallback;
        }
    }
    @NonNull
    public static String optString(@Nullable JsonElement jsonElement, @NonNull String fallback, @NonNull String entryName) {
        if(isStringPrimitive(jsonElement)){
            return jsonElement.getAsString();
        }else{

            Logger2.logError(TAG, entryName);
            return fallback;
        }
    }



    private static boolean isNumberPrimitive(JsonElement jsonElement){
        // Integers and decimals pass alike; the caller's getAs call decides how the number is
        // narrowed.
        return jsonElement != null && jsonElement.isJsonPrimitive() && ((JsonPrimitive)jsonElement).isNumber();
    }
}
