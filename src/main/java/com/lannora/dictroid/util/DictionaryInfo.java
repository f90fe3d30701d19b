/*
 * Turns the key/value rows of a dictionary database's info table into one immutable metadata
 * object. The static `load` reads those rows, resolves an icon and a file URL, picks language
 * flags from the database path, and passes everything to the private constructor. The constructor
 * validates the map, fills every field, substitutes defaults for absent entries, and collects
 * `field.*` entries into per-column limits. `getFieldMaxLength` later reads those limits.
 * `getSpecType` is a separate lookup that reads only the spec type straight from the database.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.lannora.dictroid.audio.Languages;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Metadata of a dictionary database, read from its info table.
 */
public class DictionaryInfo {

    /**
     * Log tag shared by `Log.i` and `Log.w` calls in this class.
     */
    public static final String TAG = DictionaryInfo.class.getSimpleName();

    private static final String DEFAULT_TEACHING_LANG = "en";

    private static final String DEFAULT_TARGET_LANG = "en";

    /**
     * Insertion-ordered map from a language constant to a flag; `load` fills it according to which
     * known name the database path contains.
     */
    private final Map langFlags;

    public final Uri dictUri;

    public final String name;

    public final String description;

    public final int versionCode;

    public final String versionName;

    public final String contentVersionName;

    /** I describe which spec this dictionary uses */
    public final String specType;

    /** version of the spec this database uses, 1 if not specified */
    public final int specVersionCode;

    /** minimum spec version this database needs, 1 if not specified */
    public final int specMinVersionCode;

    private final String targetLang;
    private final String teachingLang;

    /** language of key1, traditional Chinese by default */
    public final String key1Lang;
    /** language of key2, simplified Chinese by default */
    public final String key2Lang;
    /** language of key3, pinyin by default */
    public final String key3Lang;

    /** e.g. en */
    public final String descriptionLang;

    /** lowercase (table, column) -> property name -> value,
     * e.g. "maxLength" -> "64" */
    public final Map fieldLimits;

    /** icon of the dictionary. Can be null */
    public Bitmap icon;

    /** file URL of the dictionary database */
    public final URL dbUrl;

    /**
     * A null or empty map is rejected before any field is set. The map is raw and is read with
     * String casts, which match the strings `load` takes from its cursor.
     */
    private DictionaryInfo(Map dictInfo, Map langFlags, Bitmap icon, URL dbUrl,
            Language dszLang
            ) {
        super();
        if(dictInfo == null || dictInfo.isEmpty()) {
            throw new IllegalStateException("No dict info available");
        }
        this.langFlags = langFlags;
        // The subject builder is needed only for the cccedict fallback below.
        SubjectUriBuilder subj = dszLang.getSubject();
        String uriStr = (String) dictInfo.get("uri");
        // without a uri entry only the cccedict database is accepted
        if(uriStr == null) {
            // For example, a path ending in `cccedict.db` yields the `cccedict` dict URI, while
            // any other path without a `uri` entry throws.
            String path = dbUrl.getPath();
            if(path == null || !path.contains("cccedict")) {
                throw new IllegalArgumentException(
                        "Could not get dictUri: " + dbUrl);
            }
            dictUri = subj.getDictUri("cccedict");
        } else {
            dictUri = UriParser.parseLegacyUri(uriStr, dszLang);
        }
        this.icon = icon;
        name = (String) dictInfo.get("name");
        description = (String) dictInfo.get("description");

        // `versionCode` is mandatory: a missing or non-numeric value makes `Integer.parseInt`
        // throw `NumberFormatException`.
        versionCode = Integer.parseInt((String) dictInfo.get("versionCode"));

        versionName = (String) dictInfo.get("versionName");

        contentVersionName = (String) dictInfo.get("contentVersionName");

        String nullMarkedSpecType = (String) dictInfo.get("specType");
        if(nullMarkedSpecType == null) {
            Log.i(TAG, "Spec type not specified so assuming zhs");
            specType = "zhs";
        } else {
            specType = nullMarkedSpecType;
        }
        String nullMarkedSpecVersionCode = (String) dictInfo
            .get("specVersionCode");
        if(nullMarkedSpecVersionCode == null) {
            specVersionCode = 1;
        } else {
            // A present but non-numeric value throws `NumberFormatException`, the same as for
            // `versionCode`.
            specVersionCode = Integer
                .parseInt(nullMarkedSpecVersionCode);
        }
        String nullMarkedSpecMinVersionCode =
    		(String) dictInfo.get("specMinVersionCode");
        if(nullMarkedSpecMinVersionCode == null) {
        	specMinVersionCode = 1;
        } else {
            specMinVersionCode = Integer
                .parseInt(nullMarkedSpecMinVersionCode);
        }

        //e.g. "en"
        String nullMarkedTargetLang = (String) dictInfo.get("targetLang");
        // The target language comes from `targetLang`, else from the second half of `langPair`,
        // else "en". For example, `langPair` "zh|en" splits into ["zh","en"] and gives "en", while
        // "zh|en|fr" has three parts and throws.
        if(nullMarkedTargetLang == null) {
            String nullMarkedLangPair = (String) dictInfo.get("langPair");
            if(nullMarkedLangPair != null) {
                String [] langPair = StringUtils.splitNullIfBlank(
            		nullMarkedLangPair, "\\|");
                if(langPair.length != 2) {
                    throw new IllegalStateException(
                        "Invalid langPair: " + nullMarkedLangPair);
                }
                nullMarkedTargetLang = langPair[1];
            }
            if(nullMarkedTargetLang == null) { 
                nullMarkedTargetLang = DEFAULT_TARGET_LANG;
            }
        }
        this.targetLang = nullMarkedTargetLang;
        
        
        // `teachingLang` wins over the older `studyLang` key. Unlike `targetLang`, a value that
        // `StringUtils.isBlank` accepts also falls back to the default here.
        String nullMarkedTeachingLang = (String) dictInfo.get("teachingLang");
        if(nullMarkedTeachingLang == null) {
        	nullMarkedTeachingLang = (String) dictInfo.get("studyLang");
        }
        if(StringUtils.isBlank(nullMarkedTeachingLang)) {
            nullMarkedTeachingLang = DEFAULT_TEACHING_LANG;
        }
        this.teachingLang = nullMarkedTeachingLang;
        
        // Each key language falls back independently, so a database may override only some of the
        // three.
        String nullMarkedKey1Lang = (String) dictInfo.get("key1Lang");
        if(nullMarkedKey1Lang == null) {
        	nullMarkedKey1Lang = "zh-Hant";
        }
        key1Lang = nullMarkedKey1Lang;

        String nullMarkedKey2Lang = (String) dictInfo.get("key2Lang");
        if(nullMarkedKey2Lang == null) {
        	nullMarkedKey2Lang = "zh-Hans";
        }
        key2Lang = nullMarkedKey2Lang;

        String nullMarkedKey3Lang = (String) dictInfo.get("key3Lang");
        if(nullMarkedKey3Lang == null) {
        	nullMarkedKey3Lang = "zh-Latn-pinyin";
        }
        key3Lang = nullMarkedKey3Lang;

        String nullMarkedDescriptionLang = (String) dictInfo.get("descriptionLang");
        if(nullMarkedDescriptionLang == null) {
        	nullMarkedDescriptionLang = "en";
        }
        descriptionLang = nullMarkedDescriptionLang;


        // Keys of the form `field.<table>.<column>.<property>` become entries keyed by a
        // lowercased (table, column) pair. For example, "field.Entries.Key3.maxLength"="91" is
        // stored under ("entries","key3") with property "maxLength". The property name keeps its
        // case, and keys with any other number of dot-separated parts do not match.
        this.fieldLimits = new HashMap();
        Pattern pattern = Pattern.compile("\\Afield\\.([^.]+)\\.([^.]+)\\.([^.]+)\\z");
        // One matcher is reused through `reset` for every key instead of being created per entry.
        Matcher matcher = pattern.matcher("");
        for(Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>) dictInfo.entrySet()) {
            matcher.reset(entry.getKey());
            if(matcher.matches()) {
                Pair2 tabCol = Pair2.of(matcher.group(1).toLowerCase(), matcher.group(2).toLowerCase());
                // Table and column names that differ only in case share one property map, so a
                // repeated property keeps whichever entry the `HashMap` iteration visits last.
                Map value = (Map) fieldLimits.get(tabCol);
                if(value == null) {
                    value = new HashMap();
                    fieldLimits.put(tabCol, value);
                }
                value.put(matcher.group(3), entry.getValue());
            }
        }
        // defaults when the database declares no field limits
        if(fieldLimits.isEmpty()) {
            {
                Map configs = new HashMap();
                configs.put("maxLength", "19");
                fieldLimits.put(Pair2.of("entries", "key1"), configs);
            }
            {
                Map configs = new HashMap();
                configs.put("maxLength", "19");
                fieldLimits.put(Pair2.of("entries", "key2"), configs);
            }
            {
                Map configs = new HashMap();
                configs.put("maxLength", "91");
                configs.put("charsRegex", "[ a-z1-5]");
                fieldLimits.put(Pair2.of("entries", "key3"), configs);
            }
            {
                Map configs = new HashMap();
                configs.put("maxLength", "100");
                fieldLimits.put(Pair2.of("entries", "description"), configs);
            }
            {
                Map configs = new HashMap();
                configs.put("maxLength", "100");
                fieldLimits.put(Pair2.of("description_index", "item"), configs);
            }
        }

        this.dbUrl = dbUrl;
    }

    /**
     * The spec language is looked up from `targetLang`, not from `specType`.
     */
    public com.lannora.dictroid.audio.Language getSpec() {
        return com.lannora.dictroid.audio.Languages.forCode(targetLang);
    }
    
    /**
     * Returns `defVal` when no `maxLength` property exists for the column. If the stored value
     * does not parse, as with "abc", the error is logged with that value and `defVal` is returned
     * too.
     */
    public int getFieldMaxLength(String table, String field, int defVal) {
        String maxLenStr = getFieldProperty(table, field, "maxLength");
        if(maxLenStr != null) {
            try {
                return Integer.parseInt(maxLenStr);
            } catch(Exception e) {
                ErrorReporter.logErrorWithDetails("fieldMaxWidthError", e,
                    Collections.singletonMap("value", maxLenStr), null);
            }
        }
        return defVal;
    }

    private String getFieldProperty(String table, String field, String propName) {
        // Lowercasing matches how the constructor stores keys, so "Entries"/"KEY1" finds the
        // ("entries","key1") limits; the property name lookup stays case-sensitive.
        Pair2 tabField = Pair2.of(table.toLowerCase(), field.toLowerCase());
        Map props = (Map) fieldLimits.get(tabField);
        if(props == null) return null;
        return (String) props.get(propName);
    }

    /**
     * With a non-null `dbName`, tables are read from that attached schema, e.g. "dict.info" and
     * "dict.images". If the info table repeats a key, the later row overwrites the earlier one in
     * the map.
     */
    public static DictionaryInfo load(SQLiteDatabase db, String dbName, int defaultIconId,
    		Language dszLang, Context context) {
        Map dbInfo = new HashMap();
        String dbPrefix;
        if(dbName == null) {
            dbPrefix = "";
        } else {
            dbPrefix = dbName+".";
        }
        String sql = "SELECT key,value FROM "+dbPrefix+"info";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while(cursor.moveToNext()) {
                dbInfo.put(cursor.getString(0), cursor.getString(1));
            }
        } catch(Exception e) {
            // Any query or cursor failure is wrapped, so callers see a single exception type for
            // an unreadable info table.
            throw new IllegalStateException("Could not extract dbInfo", e);
        } finally {
            if(cursor != null) cursor.close();
        }
        // A stored icon takes priority; the resource icon is used only when none was found and
        // `defaultIconId` is positive, otherwise the icon stays null.
        Bitmap icon = null;
        String iconId = (String) dbInfo.get("iconImageId");
        if(iconId != null) {
            icon = loadIconById(iconId, db, dbName);
        }
        if(icon == null && defaultIconId > 0) {
        	icon = BitmapFactory.decodeResource(context.getResources(), defaultIconId);
        }
        URL dbUrl;
        try {
            // The URL is built from the main database's file path even when `dbName` names an
            // attached schema.
            dbUrl = new File(db.getPath()).toURL();
        } catch(MalformedURLException e) {
            throw new IllegalStateException(e);
        }

        Map langFlags = new LinkedHashMap();
        // The checks run in order, so a path containing both "cccedict" and "abcce" is treated as
        // cccedict. A path matching none of the three names throws, and the message shows
        // `dbName`, which may be null.
        if(db.getPath().contains("cccedict")) {
        	langFlags.put(Languages.CHINESE, true);
            langFlags.put(Languages.DEFAULT_LANG, false);
            langFlags.put(Languages.ENGLISH, false);
        } else if(db.getPath().contains("abcce")) {
            langFlags.put(Languages.CHINESE, true);
            langFlags.put(Languages.DEFAULT_LANG, false);
        } else if(db.getPath().contains("abcec")) {
            langFlags.put(Languages.ENGLISH, true);
        } else {
            throw new UnsupportedOperationException("Nothing known about dbName: " + dbName);
        }

        return new DictionaryInfo(dbInfo, langFlags, icon, dbUrl, dszLang);
    }

    private static Bitmap loadIconById(String iconId, SQLiteDatabase db, String dbName) {
    	// A non-numeric `iconImageId` throws `NumberFormatException` here, outside `loadBitmap`'s
    	// catch, so the exception propagates out of `load`.
    	return loadBitmap(Long.valueOf(iconId).longValue(), db, dbName);
    }

    /**
     * Returns null when no image row has the id or when the query raises `SQLException`; otherwise
     * it returns whatever `AppUtils.decodeBitmap` makes of the blob.
     */
    private static Bitmap loadBitmap(long bitmapId, SQLiteDatabase db, String dbName) {
        String query ="SELECT data FROM "+
        	(dbName == null ? "images" : dbName+"."+"images")
        	+" WHERE _id = '"
        	+bitmapId+"'";
        Bitmap icon;
        try {
            Cursor cursor = db.rawQuery(query,null);
            // The cursor is closed on both branches because there is no finally block here.
            if(!cursor.moveToFirst()) {
                cursor.close();
                icon = null;
            } else {
                byte[] bytes = cursor.getBlob(0);
                cursor.close();
                icon = AppUtils.decodeBitmap(bytes);
            }
        } catch (SQLException e) {
            Log.w(TAG, e);
            icon = null;
        }
        return icon;
    }

    /** Reads the spec type from the info table; cccedict databases default to zhs. */
    public static String getSpecType(SQLiteDatabase db) {
        Cursor cursor=null;
        String specType = null;
        try {
            // This reads the unprefixed `info` table, so for attached databases it sees only the
            // main schema. Only the first matching row is used.
            cursor = db.rawQuery("SELECT value FROM info WHERE key='specType'", null);
            if(cursor.moveToNext()) specType = cursor.getString(0);
            else if(!db.getPath().contains("cccedict")) {
                //There must be a specType key in the db info table
                ErrorReporter.logErrorAndReport("specTypeMissingError"
                    , null, Collections.singletonMap("dbFilePath", db.getPath()), null);
            }
        }catch(Exception err) {
            // A read failure is reported and leaves `specType` null, so a cccedict path still
            // receives the "zhs" fallback below.
            ErrorReporter.logErrorAndReport("specTypeReadError"
                , err, Collections.singletonMap("dbFilePath", db.getPath()), null);
            specType = null;
        }finally { 
            if(cursor!=null) cursor.close();
        }
        // cccedict databases may lack a specType entry
        if(specType == null && db.getPath().contains("cccedict")) specType = "zhs";
        return specType;
    }

}
