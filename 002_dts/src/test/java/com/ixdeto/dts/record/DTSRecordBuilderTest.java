/*
 * Checks that records and fields survive their rebuild paths: a retry record serialised with
 * fastjson and read back by DTSRecordBuilder.fromJSON, a record rebuilt by fromRecord, and field
 * values parsed from text by their DTSFieldType. Every field is made through the field helper, so
 * each test's values pass through setNewParseValue and setOldParseValue. The tests share no state.
 */
package com.ixdeto.dts.record;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSFieldType;
import com.ixdeto.dts.enums.DTSOptType;
import com.ixdeto.dts.enums.DTSRetryStatus;
import com.ixdeto.dts.field.UpperCaseMode;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

/**
 * A record travels as the JSON KafkaDriver.send writes and comes back through
 * DTSRecordBuilder.fromJSON, typed again from each field's type.
 */
class DTSRecordBuilderTest {

	/**
	 * The new and the old text are parsed with the same type, so one call gives a field whose
	 * getValue and getOldValue are both typed objects, which is what the assertions compare
	 * against.
	 */
	private static DTSRecordField field(String name, DTSFieldType type, String value, String oldValue) {
		return new DTSRecordFieldBuilder().setName(name).setNewParseValue(type, value).setOldParseValue(type, oldValue).buildField();
	}

	@Test
	void recordSurvivesItsKafkaJsonWithTypedValues() {
		// Keys are lower case here; read back through UpperCaseMode they are expected as ID,
		// AMOUNT and PAID.
		Map<String, DTSRecordField> fields = new HashMap<>();
		fields.put("id", field("id", DTSFieldType.LONG, "42", null));
		// The scale of 199.90 must survive the trip, since BigDecimal.equals compares scale and
		// 199.9 would fail the assertion.
		fields.put("amount", field("amount", DTSFieldType.DECIMAL, "199.90", "10.5"));
		fields.put("paid", field("paid", DTSFieldType.DATE, "2024-01-02 03:04:05", null));
		DTSRetryRecord sent = new DTSRecordBuilder().setEnv(DTSEnv.LOCAL).setDbName("shop").setTableName("orders")
				.setOptType(DTSOptType.UPDATE).setChannel(DTSChannel.RECYCLE).setRuleUUID("rule-1").setRecordId("r-1")
				.setAppId("app-1").setStatus(DTSRetryStatus.UNTREATED).setRetryCount(2).setMessage("boom")
				.setFields(fields).buildRetryRecord();

		// fromJSON takes the naming mode as well as the text, and the field names come back
		// renamed by it, as the key check shows.
		DTSRetryRecord read = DTSRecordBuilder.fromJSON(new UpperCaseMode(), JSON.toJSONString(sent)).buildRetryRecord();

		// The id set with setRecordId is read back as the retry id.
		assertThat(read.getRetryId()).isEqualTo("r-1");
		assertThat(read.getAppId()).isEqualTo("app-1");
		assertThat(read.getRetryCount()).isEqualTo(2);
		assertThat(read.getOptType()).isEqualTo(DTSOptType.UPDATE);
		assertThat(read.getFields()).containsOnlyKeys("ID", "AMOUNT", "PAID");
		// A LONG field comes back as a Long, so 42L and not the int 42 is compared.
		assertThat(read.getFields().get("ID").getValue()).isEqualTo(42L);
		assertThat(read.getFields().get("AMOUNT").getValue()).isEqualTo(new BigDecimal("199.90"));
		assertThat(read.getFields().get("AMOUNT").getOldValue()).isEqualTo(new BigDecimal("10.5"));
		// Compared with the Date parsed when the field was built, so the check is only that the
		// value survives the JSON trip, whatever form it takes in the JSON.
		assertThat(read.getFields().get("PAID").getValue()).isEqualTo(fields.get("paid").getValue());
	}

	@Test
	void recordRebuiltFromARecordKeepsRetryIdReceiveTimeAndOldValues() {
		// A fixed instant, so the equality below shows the receive time is carried over rather
		// than stamped anew.
		Date received = new Date(1700000000000L);
		DTSRetryRecord retried = new DTSRecordBuilder().setEnv(DTSEnv.LOCAL).setDbName("shop").setTableName("orders")
				.setOptType(DTSOptType.UPDATE).setChannel(DTSChannel.RETRY).setRuleUUID("rule-1").setRecordId("r-1")
				.setAppId("app-1").setStatus(DTSRetryStatus.TREATED).setReceiveTime(received)
				.setFields(new HashMap<>()).buildRetryRecord();

		// Only the channel changes; the cast expects buildRecord to give a DTSRetryRecord back
		// when the source was one, and throws ClassCastException otherwise.
		DTSRetryRecord recycled = (DTSRetryRecord) DTSRecordBuilder.fromRecord(retried).setChannel(DTSChannel.RECYCLE).buildRecord();

		assertThat(recycled.getRetryId()).isEqualTo("r-1");
		assertThat(recycled.getReceiveTime()).isEqualTo(received);
		// Old values are checked on a copied field: fromRecordField must carry the parsed old
		// value, 10.5 here.
		DTSRecordField amount = field("amount", DTSFieldType.DECIMAL, "199.90", "10.5");
		assertThat(DTSRecordFieldBuilder.fromRecordField(amount).buildField().getOldValue()).isEqualTo(new BigDecimal("10.5"));
	}

	@Test
	void dateValuesParseFromMillisAndTextForms() throws Exception {
		// Each text form below must give the same Date as this pattern parse: dashes, slashes,
		// digits only, and milliseconds.
		Date day = DateUtils.parseDate("2024-01-02", "yyyy-MM-dd");
		assertThat(field("d", DTSFieldType.DATE, "2024-01-02", null).getValue()).isEqualTo(day);
		assertThat(field("d", DTSFieldType.DATE, "2024/01/02", null).getValue()).isEqualTo(day);
		assertThat(field("d", DTSFieldType.DATE, "20240102", null).getValue()).isEqualTo(day);
		// Milliseconds as text, taken from the reference Date itself, must parse back to that
		// Date.
		assertThat(field("d", DTSFieldType.DATE, String.valueOf(day.getTime()), null).getValue()).isEqualTo(day);
		assertThat(field("d", DTSFieldType.DATE, "2024-01-02 10:20:30", null).getValue())
				.isEqualTo(DateUtils.parseDate("2024-01-02 10:20:30", "yyyy-MM-dd HH:mm:ss"));
	}

	@Test
	void unparsableValueIsLeftNullInsteadOfFailingTheRecord() {
		// The new text "many" fails to parse as INT and is left null, while the old "3" still
		// becomes Integer 3 and the type is kept, so one bad value does not throw.
		DTSRecordField bad = field("qty", DTSFieldType.INT, "many", "3");
		assertThat(bad.getValue()).isNull();
		assertThat(bad.getOldValue()).isEqualTo(3);
		assertThat(bad.getType()).isEqualTo(DTSFieldType.INT);
	}
}
