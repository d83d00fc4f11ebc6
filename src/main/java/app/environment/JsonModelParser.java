/*
 * Converts JSON response bodies into model objects and turns audit log events into a JSON array
 * string. Each package-level parse method wraps its stream in a UTF-8 JsonReader and hands it to
 * one private read method. That method walks a single object or array, calling the other read
 * methods for nested values: tester to assigned devices, to schedule, to test periods. Every key a
 * method does not handle is consumed with skipValue so the reader stays aligned on the next name.
 * The one shared instance carries the pendingRefresh flag, which readScheduledTest sets and
 * consumePendingRefresh reads and clears. A non-empty newToken in a tester or top-level
 * scheduled-test response is forwarded to EnvironmentService.updateToken.
 */
package app.environment;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import com.dalvevik.trac.android.tracmobilemonitor.model.AssignedDevice;
import com.dalvevik.trac.android.tracmobilemonitor.model.Profile;
import com.dalvevik.trac.android.tracmobilemonitor.model.ProfileStore;
import com.dalvevik.trac.android.tracmobilemonitor.model.ScheduledTest;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestCollection;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestDevice;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestPeriod;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestResult;
import com.dalvevik.trac.android.tracmobilemonitor.model.TestSchedule;
import com.dalvevik.trac.android.tracmobilemonitor.model.TimeWindow;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Eager singleton whose only mutable state is pendingRefresh, so every caller that obtains it
 * through getInstance sees and clears the same flag.
 */
class JsonModelParser {

    /**
     * Shared by every date parse and by writeEvent, so outgoing and incoming timestamps use one
     * pattern: minute precision plus a numeric zone offset. Locale.US keeps the digits and field
     * text independent of the device locale.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	private static final JsonModelParser INSTANCE = new JsonModelParser();
	
	private JsonModelParser() {}
	
	public static JsonModelParser getInstance() {
		return INSTANCE;
	}

	/**
	 * Holds whatever the most recent refreshProfile value was, so a later false response
	 * overwrites an earlier unconsumed true.
	 */
	private boolean pendingRefresh = false;

	// region Parsing
	
	private Properties readSettings(JsonReader reader) throws IOException {
		// Every value is stored as text, so a checkinInterval of 300 becomes "300" and isDebug
		// becomes "true" or "false". Keys absent from the JSON are absent here, and getProperty
		// returns null for them.
		Properties settings = new Properties();
		
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();

			switch (name) {
				case "isDebug":
					settings.put("isDebug", String.valueOf(reader.nextBoolean()));
					break;

				case "token":
					settings.put("token", reader.nextString());
					break;
				
				case "checkinInterval":
					settings.put("checkinInterval", String.valueOf(reader.nextInt()));
					break;

				case "displayNextTestTime":
					settings.put("displayNextTestTime", String.valueOf(reader.nextBoolean()));
					break;

				// Consuming the unknown value is required, because otherwise the next nextName
				// call would land on a value token and throw.
				default:
					reader.skipValue();
					break;
			}
		}

		reader.endObject();
		
		return settings;
	}
	
	/**
	 * Produces one AssignedDevice per array element, even for an empty object. That object gets id
	 * -1 and null for device, threshold, schedule and overrides.
	 */
	private List readAssignedDevices(JsonReader reader) throws IOException {
		List assignedDevices = new ArrayList();
		
		reader.beginArray();
		
		while (reader.hasNext()) {
			reader.beginObject();
			
			BigDecimal testThreshold = null;
			Set incompleteOverrides = null;
			TestDevice device = null;
			TestSchedule testSchedule = null;
			
			long id = -1;
			
			while (reader.hasNext()) {
                String name = reader.nextName();

				if (name.equals("id")) {
					id = reader.nextLong();
                }
				else if (name.equals("testSchedule") && reader.peek() != JsonToken.NULL) {
					// A JSON null fails the peek test and drops to the final else, where skipValue
					// consumes it and testSchedule stays null. The same holds for device,
					// incompleteOverrides and testThreshold.
					testSchedule = readTestSchedule(reader);
                }
				else if (name.equals("device") && reader.peek() != JsonToken.NULL) {
					device = readDevice(reader);
                }
				else if (name.equals("incompleteOverrides") && reader.peek() != JsonToken.NULL) {
					incompleteOverrides = readIncompleteOverrides(reader);
                }
				else if (name.equals("testThreshold") && reader.peek() != JsonToken.NULL) {
					// The threshold goes through a string into BigDecimal so a value such as 0.02
					// keeps its exact decimal digits. JsonReader.nextString also returns a JSON
					// number in its text form, so quoted and unquoted numbers both work.
					testThreshold = new BigDecimal(reader.nextString());
                }
				else
                    reader.skipValue();
            }

			assignedDevices.add(new AssignedDevice(id, device, testThreshold, testSchedule, incompleteOverrides));

			reader.endObject();
		}
		
		reader.endArray();
		
		return assignedDevices;
	}
	
	/**
	 * Unlike the other readers, this one accepts null for every known key, including id. Missing
	 * or null fields keep -1 or null.
	 */
	private TestDevice readDevice(JsonReader reader) throws IOException {
		long id = -1;
        String deviceTypeName = null;
		String macAddress = null;
		String serialNumber = null;

		reader.beginObject();
		
		while (reader.hasNext()) {
            String name = reader.nextName();

            // null values fall through to skipValue so the reader stays in step
            switch (name) {
                case "id":
                    if (reader.peek() == JsonToken.NULL) { reader.skipValue(); break; }
                    id = reader.nextLong();
                    break;

                case "deviceTypeName":
                    if (reader.peek() == JsonToken.NULL) { reader.skipValue(); break; }
                    deviceTypeName = reader.nextString();
                    break;

                case "macAddress":
                    if (reader.peek() == JsonToken.NULL) { reader.skipValue(); break; }
                    macAddress = reader.nextString();
                    break;

                case "serialNumber":
                    if (reader.peek() == JsonToken.NULL) { reader.skipValue(); break; }
                    serialNumber = reader.nextString();
                    break;

                default:
                    reader.skipValue();
                    break;
            }
        }

		reader.endObject();

		Log.i("JsonModelParser", "Creating device: " + serialNumber + ", " + macAddress + ", " + deviceTypeName);
		
		// The constructor takes serialNumber before macAddress, which is the reverse of the JSON
		// key order handled above.
		return new TestDevice(id, serialNumber, macAddress, deviceTypeName);
	}

	/**
	 * Builds one TimeWindow per array element into a HashSet, so the iteration order is not the
	 * JSON order.
	 */
	private Set readIncompleteOverrides(JsonReader reader) throws IOException {
		Set incompleteOverrides = new HashSet();

		reader.beginArray();
	
		while (reader.hasNext()) {
			reader.beginObject();

			Date endDate = null;
			Date startDate = null;
			Set testScheduleOverridePeriods = null;

			long id = -1;
			
			while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals("id")) {
                    id = reader.nextLong();
                }
				else if (name.equals("startDate") && reader.peek() != JsonToken.NULL) {
                    // A malformed date is logged and left null while parsing continues. The reader
                    // stays in step because nextString has already consumed the value. If "id"
                    // appears after the date in the object, the log shows -1.
                    try {
                        startDate = dateTimeFormat.parse(reader.nextString());
                    } catch (ParseException e) {
                        Log.e("JsonModelParser", "Unable to parse start date for override " + id);
                        e.printStackTrace();
                    }
				}
				else if (name.equals("endDate") && reader.peek() != JsonToken.NULL) {
                    try {
                        endDate = dateTimeFormat.parse(reader.nextString());
                    } catch (ParseException e) {
                        Log.e("JsonModelParser", "Unable to parse end date for override " + id);
                        e.printStackTrace();
                    }
				}
				else if (name.equals("testScheduleOverridePeriods") && reader.peek() != JsonToken.NULL) {
					// Override periods use the same readTestPeriods as regular schedules, so they
					// share its -1 defaults.
					testScheduleOverridePeriods = readTestPeriods(reader);
                }
				else
                    reader.skipValue();
            }
            
            incompleteOverrides.add(new TimeWindow(id, startDate, endDate, testScheduleOverridePeriods));

			reader.endObject();
		}

		reader.endArray();
	
		return incompleteOverrides;
	}

	/**
	 * The status, firstName, lastName, fullName and timeZone keys have no null check and must hold
	 * strings. The optional fields accept null and keep their defaults.
	 */
	private Profile readTester(JsonReader reader, Context context) throws IOException {
		String aka = null;
		String firstName = null;
		String fullName = null;
		String lastName = null;
		String middleName = null;
		String newToken = null;
        String status = null;
        String timezone = null;
		int daysRemaining = -1;
		int totalDaysTested = -1;
		long id = -1;
		List assignedDevices = null;
		Set<ScheduledTest> pendingPushNotifications = null;
		TestCollection summary = null;

		reader.beginObject();
		
		while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("id")) {
                id = reader.nextLong();
            }
			else if (name.equals("daysRemaining") && reader.peek() != JsonToken.NULL) {
				daysRemaining = reader.nextInt();
            }
			else if (name.equals("totalDaysTested") && reader.peek() != JsonToken.NULL) {
				totalDaysTested = reader.nextInt();
            }
			else if (name.equals("status")) {
                status = reader.nextString();
            }
			else if (name.equals("firstName")) {
                firstName = reader.nextString();
            }
			else if (name.equals("middleName") && reader.peek() != JsonToken.NULL) {
				middleName = reader.nextString();
            }
			else if (name.equals("lastName")) {
				lastName = reader.nextString();
            }
			else if (name.equals("fullName")) {
                fullName = reader.nextString();
            }
			else if (name.equals("aka") && reader.peek() != JsonToken.NULL) {
				aka = reader.nextString();
            }
			else if (name.equals("timeZone")) {
                timezone = reader.nextString();
            }
			else if (name.equals("testSummaryMap") && reader.peek() == JsonToken.BEGIN_OBJECT) {
				summary = readTestSummaryMap(reader);
            }
			else if (name.equals("assignedDevices") && reader.peek() != JsonToken.NULL) {
				assignedDevices = readAssignedDevices(reader);
            }
			else if (name.equals("pendingPushNotifications") && reader.peek() != JsonToken.NULL) {
				pendingPushNotifications = readPushNotifications(reader);
            }
			else if (name.equals("newToken") && reader.peek() != JsonToken.NULL) {
				newToken = reader.nextString();
            }
			else
                reader.skipValue();
		}
		
		reader.endObject();

		// The token update runs only after endObject succeeds, so a tester object that fails
		// partway through never replaces the stored token. An empty string is ignored.
		if ((newToken != null) && !newToken.equals("")) {
			EnvironmentService.updateToken(newToken, context);
        }

		// The second and thirteenth constructor arguments are always null here. Missing day counts
		// arrive as -1.
		return new Profile(id, null, status, timezone,
				assignedDevices, firstName, middleName, lastName,
                fullName, aka, totalDaysTested,
                daysRemaining, null, summary, pendingPushNotifications);
	}

	/**
	 * Reads an array of {key, value} objects. Entries without a key are dropped, and a repeated
	 * key keeps its last value.
	 */
	private Properties readKeyValues(JsonReader reader) throws IOException {
		Properties keyValues = new Properties();
		
		reader.beginArray();
		
		while (reader.hasNext()) {
			reader.beginObject();
			
			String key = null;
			String value = null;

			while (reader.hasNext()) {
				String name = reader.nextName();

				switch (name) {
                    case "key":
                        key = reader.nextString();
                        break;

                    case "value":
                        value = reader.nextString();
                        break;

                    default:
                        reader.skipValue();
                        break;
                }
            }

            // Properties is a Hashtable, which throws NullPointerException on a null value. An
            // entry that has a key but no value therefore ends the parse.
            if (key != null) {
				keyValues.put(key, value);
			}

			reader.endObject();
		}
		
		reader.endArray();
		
		return keyValues;
	}
	
	/**
	 * The TreeSet orders entries by ScheduledTest's own comparison, and any entries that compare
	 * equal collapse into one.
	 */
	private Set readPushNotifications(JsonReader reader) throws IOException {
		Set<ScheduledTest> pendingPushNotifications = new TreeSet();

		reader.beginArray();

		while (reader.hasNext()) {
			reader.beginObject();
			
			long id = -1;
			Date sentAt = null;
			String message = null;
			
			while (reader.hasNext()) {
                String name = reader.nextName();

				if (name.equals("id")) {
					id = reader.nextLong();
                }
				else if (name.equals("sentAt") && reader.peek() != JsonToken.NULL) {
                    try {
                        sentAt = dateTimeFormat.parse(reader.nextString());
                    } catch (ParseException e) {
                        Log.e("JsonModelParser", "Unable to parse sentAt for pushNotification " + id);
                        e.printStackTrace();
                    }
				}
				else if (name.equals("message")) {
					message = reader.nextString();
                }
				else
                    reader.skipValue();
            }

			// Each element becomes a ScheduledTest even when keys are missing, with id -1 and a
			// null sentAt or message.
			pendingPushNotifications.add(new ScheduledTest(id, sentAt, message));
			reader.endObject();
		}
		
		reader.endArray();
		
		return pendingPushNotifications;
	}
	
	/**
	 * These period keys have no null checks. Absent ints stay -1 and an absent isRandom stays a
	 * null Boolean. The final constructor argument is always -1.
	 */
	private Set readTestPeriods(JsonReader reader) throws IOException {
		Set testPeriods = new HashSet();
		
		reader.beginArray();
		
		while (reader.hasNext()) {
			reader.beginObject();
			
			Boolean isRandom = null;
			int periodLength = -1;
			int startHour = -1;
			int testCount = -1;
			long id = -1;
			
			while (reader.hasNext()) {
                String name = reader.nextName();

                switch (name) {
                    case "id":
                        id = reader.nextLong();
                        break;

                    case "isRandom":
                        isRandom = reader.nextBoolean();
                        break;

                    case "periodLength":
                        periodLength = reader.nextInt();
                        break;

                    case "startHour":
                        startHour = reader.nextInt();
                        break;

                    case "testCount":
                        testCount = reader.nextInt();
                        break;

                    default:
                        reader.skipValue();
                        break;
                }
            }

            testPeriods.add(new TestPeriod(id, startHour, periodLength, testCount, isRandom, -1));
			reader.endObject();
		}
		
		reader.endArray();
		
		return testPeriods;
	}
	
	/**
	 * Serves both as the top-level parser, with a real Context, and as the per-element reader for
	 * scheduledTests, where context is null.
	 */
	private TestResult readScheduledTest(JsonReader reader, Context context) throws IOException {
		Date scheduledAt = null;
		String newToken = null;
		long id = -1;
		BigDecimal testThreshold = null;
		TestDevice device = null;
		ProfileStore testType = null;
		
		reader.beginObject();
		
		while (reader.hasNext()) {
            String name = reader.nextName();

            // Wraps each key so a wrong token type only loses that field. For example, a null
            // device makes beginObject in readDevice throw, and skipValue then consumes the null
            // before the loop moves to the next name.
            try {
                if (name.equals("id")) {
                    id = reader.nextLong();
                }
                else if (name.equals("device")) {
                    device = readDevice(reader);
                }
                else if (name.equals("testType")) {
                    testType = readTestType(reader);
                }
                else if (name.equals("scheduledAt") && reader.peek() != JsonToken.NULL) {
                    try {
                        scheduledAt = dateTimeFormat.parse(reader.nextString());
                    } catch (ParseException e) {
                        Log.e("JsonModelParser", "Unable to parse scheduled at for test result " + id);
                        e.printStackTrace();
                    }
                }
                else if (name.equals("testThreshold") && reader.peek() != JsonToken.NULL) {
                    testThreshold = new BigDecimal(reader.nextString());
                }
                else if (name.equals("newToken") && reader.peek() != JsonToken.NULL) {
                    newToken = reader.nextString();
                }
                else if (name.equals("refreshProfile") && reader.peek() != JsonToken.NULL) {
                    // Writes the shared flag directly, so a true here survives only until a later
                    // response sets it to false or consumePendingRefresh clears it.
                    pendingRefresh = reader.nextBoolean();
                }
                else
                    reader.skipValue();
            } catch (IllegalStateException e) {
                Log.e("JsonModelParser", "Unable to parse " + name + " for test result " + id + ": " + e.getMessage());
                reader.skipValue();
            }
        }

		reader.endObject();

		// The context check means tokens inside scheduledTests list elements are never applied,
		// because readScheduledTests passes null.
		if ((newToken != null) && !newToken.equals("") && (context != null)) {
			EnvironmentService.updateToken(newToken, context);
        }

		// A result without a parseable scheduledAt is discarded. readScheduledTests skips it, and
		// parseScheduledTest returns null to its caller.
		if (scheduledAt == null) {
			return null;
        }
		
		return new TestResult(id, testType, testThreshold, scheduledAt, device);
	}
	
	/**
	 * Each array element is fully read, including endObject, inside readScheduledTest, so this
	 * loop only filters and collects the results. Ordering follows TestResult's comparison.
	 */
	private TreeSet readScheduledTests(JsonReader reader) throws IOException {
		TreeSet scheduledTests = new TreeSet();

		reader.beginArray();

		while (reader.hasNext()) {
			TestResult test = readScheduledTest(reader, null);
            if (test != null)
                scheduledTests.add(test);
        }

		reader.endArray();
		
		return scheduledTests;
	}
	
	/**
	 * Only testPeriods tolerates null. A null in testDuration, advanceWarning or testType throws
	 * from the typed read.
	 */
	private TestSchedule readTestSchedule(JsonReader reader) throws IOException {
		int testDuration = -1;
		int advanceWarning = -1;
		Set testPeriods = null;
		ProfileStore testType = null;
		long id = -1;
		
		reader.beginObject();
		
		while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("id")) {
                id = reader.nextLong();
            }
            else if (name.equals("testType")) {
                testType = readTestType(reader);
            }
            else if (name.equals("testDuration")) {
                testDuration = reader.nextInt();
            }
            else if (name.equals("advanceWarning")) {
                advanceWarning = reader.nextInt();
            }
            else if (name.equals("testPeriods") && reader.peek() != JsonToken.NULL) {
                testPeriods = readTestPeriods(reader);
            }
            else
                reader.skipValue();
        }

		reader.endObject();
		
		return new TestSchedule(id, testType, testDuration, advanceWarning, testPeriods);	
	}
	
	/**
	 * Counts left out or null stay -1, dates stay null, and scheduledTests stays empty if the key
	 * is absent or null.
	 */
	private TestCollection readBreathalyzerSummary(JsonReader reader) throws IOException {
		// Replaced wholesale by the set from readScheduledTests, so a second scheduledTests key
		// would discard the first list.
		TreeSet scheduledTests = new TreeSet();
		
		Date lastMissedTestAt = null;
		Date lastFailedTestAt = null;
		Date lastPassedTestAt = null;
		Date lastTestTakenAt = null;
			
		int missedTestCount = -1;
		int failedTestCount = -1;
		int passedTestCount = -1;
		int totalTestCount = -1;
		int scheduledTestCount = -1;

		reader.beginObject();
		
		while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("scheduledTests") && reader.peek() != JsonToken.NULL) {
                scheduledTests = readScheduledTests(reader);
            }
            else if (name.equals("missedTestCount") && reader.peek() != JsonToken.NULL) {
                missedTestCount = reader.nextInt();
            }
            else if (name.equals("failedTestCount") && reader.peek() != JsonToken.NULL) {
                failedTestCount = reader.nextInt();
            }
            else if (name.equals("passedTestCount") && reader.peek() != JsonToken.NULL) {
                passedTestCount = reader.nextInt();
            }
            else if (name.equals("totalTestCount") && reader.peek() != JsonToken.NULL) {
                totalTestCount = reader.nextInt();
            }
            else if (name.equals("scheduledTestCount") && reader.peek() != JsonToken.NULL) {
                scheduledTestCount = reader.nextInt();
            }
            else if (name.equals("lastMissedTestAt") && reader.peek() != JsonToken.NULL) {
                try {
                    lastMissedTestAt = dateTimeFormat.parse(reader.nextString());
                } catch (ParseException e) {
                    Log.e("JsonModelParser", "Unable to parse lastMissedTestAt");
                    e.printStackTrace();
                }
            }
            else if (name.equals("lastPassedTestAt") && reader.peek() != JsonToken.NULL) {
                try {
                    lastPassedTestAt = dateTimeFormat.parse(reader.nextString());
                } catch (ParseException e) {
                    Log.e("JsonModelParser", "Unable to parse lastPassedTestAt");
                    e.printStackTrace();
                }
            }
            else if (name.equals("lastFailedTestAt") && reader.peek() != JsonToken.NULL) {
                try {
                    lastFailedTestAt = dateTimeFormat.parse(reader.nextString());
                } catch (ParseException e) {
                    Log.e("JsonModelParser", "Unable to parse lastFailedTestAt");
                    e.printStackTrace();
                }
            }
            else if (name.equals("lastTestTakenAt") && reader.peek() != JsonToken.NULL) {
                try {
                    lastTestTakenAt = dateTimeFormat.parse(reader.nextString());
                } catch (ParseException e) {
                    Log.e("JsonModelParser", "Unable to parse lastTestTakenAt");
                    e.printStackTrace();
                }
            }
            else
                reader.skipValue();
        }

		reader.endObject();
		
		// The argument order differs from the parse order: failed precedes passed in the dates,
		// matching the counts before them.
		return new TestCollection(scheduledTests, missedTestCount, failedTestCount, passedTestCount, totalTestCount, scheduledTestCount, 
                lastMissedTestAt, lastFailedTestAt, lastPassedTestAt, lastTestTakenAt);
	}
	
	/**
	 * Summary names are lowercased before matching, so "Breathalyzer" and "BREATHALYZER" are both
	 * read. Other summary types are skipped, the last matching key wins, and the result is null
	 * when none match.
	 */
	private TestCollection readTestSummaryMap(JsonReader reader) throws IOException {
		TestCollection breathalyzerSummary = null;
		
		reader.beginObject();
		
		while (reader.hasNext()) {
            String summaryType = reader.nextName().toLowerCase();

            if (summaryType.equals("breathalyzer"))
                breathalyzerSummary = readBreathalyzerSummary(reader);
            else
                reader.skipValue();
        }
		
		reader.endObject();
		
		return breathalyzerSummary;
	}

	/**
	 * Builds a ProfileStore from a testType object. id defaults to -1, and the text fields and
	 * isEventResponse default to null.
	 */
	private ProfileStore readTestType(JsonReader reader) throws IOException {
		long id = -1;
		String name = null;
		String description = null;
		Boolean isEventResponse = null;

		reader.beginObject();

		while (reader.hasNext()) {
			String propName = reader.nextName();

			switch (propName) {
				case "id":
					id = reader.nextLong();
					break;

				case "name":
					name = reader.nextString();
					break;

				case "description":
					description = reader.nextString();
					break;

				case "isEventResponse":
					isEventResponse = reader.nextBoolean();
					break;

				default:
					reader.skipValue();
					break;
			}
		}

		reader.endObject();
		
		return new ProfileStore(id, name, description, isEventResponse);
	}
	
	// endregion Parsing
	// region Serializing

	private void writeEvent(JsonWriter writer, AuditLogEvent event) throws IOException {
	    // Emits one object with fixed keys. eventDescription is always present: with description
	    // "sync" and offset 5 it is "sync Offset:5", and with no description it is a JSON null.
	    writer.beginObject();

		writer.name("eventType").value(event.getType().getCode());
		writer.name("eventStatus").value(event.getStatus());

		// Formatting with dateTimeFormat drops seconds and appends the device's zone offset,
		// matching the pattern the parsers expect.
		writer.name("eventDate").value(dateTimeFormat.format(event.getDate()));

		writer.name("serialNumber").value(event.getSerialNumber());
		writer.name("appBuild").value(event.getAppBuild());
		writer.name("phoneModel").value(event.getPhoneModel());
		writer.name("osVersion").value(event.getOsVersion());

		if (event.getDescription() != null)
			writer.name("eventDescription").value(event.getDescription() + " Offset:" + event.getOffset());
		else
			writer.name("eventDescription").nullValue();

		writer.endObject();	
	}

	/**
	 * Each element is cast to AuditLogEvent, so any other element type throws ClassCastException
	 * partway through the array. An empty list yields [].
	 */
	private void writeEvents(JsonWriter writer, List events) throws IOException {
		writer.beginArray();

		for (Object obj : events) {
            AuditLogEvent event = (AuditLogEvent) obj;
            writeEvent(writer, event);
        }

		writer.endArray();	
	}
	
	// endregion Serializing
	// region Interface
	
	public boolean consumePendingRefresh() {
		// Read-and-clear: after one response sets the flag, the first call returns true and a
		// second call returns false.
		boolean temp = pendingRefresh;
		pendingRefresh = false;
		return temp;
	}

    /**
     * Try-with-resources closes the JsonReader, which also closes the InputStreamReader and the
     * caller's stream, so the stream cannot be reused after this call.
     */
    Properties parseSettings(InputStream content) throws IOException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(content, StandardCharsets.UTF_8))) {
            return readSettings(reader);
        }
    }

    Properties parseKeyValues(InputStream content) throws IOException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(content, StandardCharsets.UTF_8))) {
            return readKeyValues(reader);
        }
    }

    /**
     * Besides returning the profile, this can replace the stored token through EnvironmentService
     * when the response carries newToken.
     */
    Profile parseTester(InputStream content, Context context) throws IOException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(content, StandardCharsets.UTF_8))) {
            return readTester(reader, context);
        }
    }

    /**
     * May return null when scheduledAt is missing or unparseable, and may set the shared refresh
     * flag read by consumePendingRefresh.
     */
    TestResult parseScheduledTest(InputStream content, Context context) throws IOException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(content, StandardCharsets.UTF_8))) {
            return readScheduledTest(reader, context);
        }
    }

    /**
     * The JsonWriter is closed before the buffer is read, so the returned string holds the
     * complete array.
     */
    public String toJson(List events) throws IOException {
        StringWriter writer = new StringWriter();

        try (JsonWriter jsonWriter = new JsonWriter(writer)) {
            writeEvents(jsonWriter, events);
        }

        return writer.toString();
	}
	
	// endregion Interface
}
