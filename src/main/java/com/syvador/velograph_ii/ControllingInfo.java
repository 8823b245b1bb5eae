/*
 * Holds the report fields of one inspection protocol. It moves them to and from an Android Bundle
 * and SharedPreferences, and writes them to a little-endian byte stream. The constructor sets
 * defaults for the reflector and numeric fields and leaves every string null. ToBundle and
 * FromBundle use fixed "Info_" keys and carry type_controlling itself. ToEditor and
 * FromPreferences append type_controlling to each key, so each controlling type keeps its own
 * saved set. ToArrayStream writes a fixed binary order that any reader must match.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ControllingInfo {
	/**
	 * Codes stored in reflector_type; REFLECTOR_NOTCH is the constructor default and the fallback
	 * whenever the reflector key is missing.
	 */
	public static final int REFLECTOR_FLAT_BOTTOM_HOLE = 0;
	public static final int REFLECTOR_NOTCH = 1;

    /**
     * Set by the constructor and by FromBundle, and appended to every preferences key, so types 0
     * and 1 keep separate saved entries.
     */
    int type_controlling; // 0-straightbeam 1-angle beam
	public String laboratory_name, attestation_sertificate, tested_object, quality_level, pipeline_name;
	public String kilometrage, contractor_name, customer_name, report_num, welding_technolog_map;
	public String welding_method, testing_technolog_map, weld_id_number, pipe_params, brigade_code;
	public String probe_deskr2, standard_name, test_block;
	public int reflector_type; // 0-Flat bottom hole 1-Notch
	public float hole_diam, notch_width, notch_height, N_value, rejection_area; // in millimeters
	public String defectoskopist, qualification_sertif; // ПОСТАВЬ ГАЛОЧКУ If you select the auto mode for numbering the protocols of controlling
	public boolean auto_protocol_number;
	/**
	 * Starts at 1; this class only stores and restores it and never advances it.
	 */
	public int next_protocol_number;
	
	ControllingInfo(int type) {
        // Initialize values
		// Fields initialization of protocol data
		type_controlling = type;
        // These defaults are also what FromBundle and FromPreferences fall back on for absent
        // keys, since both pass the current value as the default.
        reflector_type = REFLECTOR_NOTCH;
        hole_diam = 1;
        notch_width = 2;
        notch_height = 1.5f;
        N_value = 1;
        rejection_area = 3;
        auto_protocol_number = false;
        next_protocol_number = 1;
	}
	
	
	/**
	 * Writes every field, type_controlling included, under fixed keys into bndl, overwriting any
	 * existing entries with those keys, and returns the same bundle so calls can be chained.
	 */
	public Bundle ToBundle(Bundle bndl) { // Serialize to bundle
		bndl.putInt("Info_TypeControlling", type_controlling);
		bndl.putString("Info_LaboratoryName", laboratory_name);
		bndl.putString("Info_AttestSertificate", attestation_sertificate);
		bndl.putString("Info_TestedObject", tested_object);
		bndl.putString("Info_QualityLevel", quality_level);
		bndl.putString("Info_PipelineName", pipeline_name);
		bndl.putString("Info_Kilometrage", kilometrage);
		bndl.putString("Info_ContractorName", contractor_name);
		bndl.putString("Info_CustomerName", customer_name);
		bndl.putString("Info_ReportNum", report_num);
		bndl.putString("Info_WeldingTechnoMap", welding_technolog_map);
		bndl.putString("Info_WeldingMethod", welding_method);
		bndl.putString("Info_TestingTechnoMap", testing_technolog_map);
		bndl.putString("Info_WeldIDNumber", weld_id_number);
		bndl.putString("Info_PipeParams", pipe_params);
		bndl.putString("Info_BrigadeCode", brigade_code);
		bndl.putString("Info_ProbeDeskriptionExtra", probe_deskr2);
		bndl.putString("Info_StandardName", standard_name);
		bndl.putString("Info_TestBlock", test_block);
		// Numeric fields use typed puts, so they must be read with the matching getter; a Bundle
		// read with the wrong getter returns the default instead.
		bndl.putInt("Info_ReflectorType", reflector_type);
		bndl.putFloat("Info_HoleDiam", hole_diam);
		bndl.putFloat("Info_NotchWidth", notch_width);
		bndl.putFloat("Info_NotchHeight", notch_height);
		bndl.putFloat("Info_N_value", N_value);
		bndl.putFloat("Info_RejectionArea", rejection_area);
		bndl.putString("Info_Defectoskopist", defectoskopist);
		bndl.putString("Info_QualificationSertif", qualification_sertif);
		bndl.putBoolean("Info_AutoProtocolNumber", auto_protocol_number);
		bndl.putInt("Info_NextProtocolNumber", next_protocol_number);
		return bndl;
	}

	/**
	 * Reads only the type from a bundle made by ToBundle, returning -1 when the key is absent,
	 * which matches neither 0 nor 1.
	 */
	static public int GetTypeControlling(Bundle bndl) {
		return bndl.getInt("Info_TypeControlling", -1);
	}
	
	/**
	 * A key that is absent, or a string that maps to null, keeps the field's current value, so a
	 * partial bundle only updates what it carries. type_controlling is overwritten too, which
	 * changes the keys later preferences calls use.
	 */
	public void FromBundle(Bundle bndl) { // Serialize from bundle
		type_controlling = bndl.getInt("Info_TypeControlling", type_controlling);
		laboratory_name = bndl.getString("Info_LaboratoryName", laboratory_name);
		attestation_sertificate = bndl.getString("Info_AttestSertificate", attestation_sertificate);
		tested_object = bndl.getString("Info_TestedObject", tested_object);
		quality_level = bndl.getString("Info_QualityLevel", quality_level);
		pipeline_name = bndl.getString("Info_PipelineName", pipeline_name);
		kilometrage = bndl.getString("Info_Kilometrage", kilometrage);
		contractor_name = bndl.getString("Info_ContractorName", contractor_name);
		customer_name = bndl.getString("Info_CustomerName", customer_name);
		report_num = bndl.getString("Info_ReportNum", report_num);
		welding_technolog_map = bndl.getString("Info_WeldingTechnoMap", welding_technolog_map);
		welding_method = bndl.getString("Info_WeldingMethod", welding_method);
		testing_technolog_map = bndl.getString("Info_TestingTechnoMap", testing_technolog_map);
		weld_id_number = bndl.getString("Info_WeldIDNumber", weld_id_number);
		pipe_params = bndl.getString("Info_PipeParams", pipe_params);
		brigade_code = bndl.getString("Info_BrigadeCode", brigade_code);
		probe_deskr2 = bndl.getString("Info_ProbeDeskriptionExtra", probe_deskr2);
		standard_name = bndl.getString("Info_StandardName", standard_name);
		test_block = bndl.getString("Info_TestBlock", test_block);
		// Unlike the other fields, a missing reflector key resets reflector_type to
		// REFLECTOR_NOTCH instead of keeping the current value.
		reflector_type = bndl.getInt("Info_ReflectorType", REFLECTOR_NOTCH);
		hole_diam = bndl.getFloat("Info_HoleDiam", hole_diam);
		notch_width = bndl.getFloat("Info_NotchWidth", notch_width);
		notch_height = bndl.getFloat("Info_NotchHeight", notch_height);
		N_value = bndl.getFloat("Info_N_value", N_value);
		rejection_area = bndl.getFloat("Info_RejectionArea", rejection_area);
		defectoskopist = bndl.getString("Info_Defectoskopist", defectoskopist);
		qualification_sertif = bndl.getString("Info_QualificationSertif", qualification_sertif);
		auto_protocol_number = bndl.getBoolean("Info_AutoProtocolNumber", auto_protocol_number);
		next_protocol_number = bndl.getInt("Info_NextProtocolNumber", next_protocol_number);
	}

	/**
	 * Appends the record to bbfs in a fixed order: type, a run of string fields, reflector type,
	 * five floats, two more strings, one flag byte and the next protocol number. Ints and floats
	 * each take 4 little-endian bytes.
	 */
	public void ToArrayStream(ByteArrayOutputStream bbfs) {
		try {
			byte[] arr = null;
			// One 4-byte scratch buffer is reused for every number and also handed to
			// PutStringToStream. Absolute putInt/putFloat at index 0 leave its position unchanged,
			// so each write of arr sends exactly the value just stored.
			ByteBuffer blk = ByteBuffer.allocate(4);
			blk.order(ByteOrder.LITTLE_ENDIAN);
			// For example, type 1 is written as 01 00 00 00.
			blk.putInt(0, type_controlling);
			arr = blk.array();
			bbfs.write(arr, 0, 4);

			// String encoding is delegated to PrintProtocol.PutStringToStream, so the string
			// layout is defined there.
			PrintProtocol.PutStringToStream(bbfs, laboratory_name, blk);
			PrintProtocol.PutStringToStream(bbfs, attestation_sertificate, blk);
			PrintProtocol.PutStringToStream(bbfs, tested_object, blk);
			PrintProtocol.PutStringToStream(bbfs, quality_level, blk);
			PrintProtocol.PutStringToStream(bbfs, pipeline_name, blk);
			PrintProtocol.PutStringToStream(bbfs, kilometrage, blk);
			PrintProtocol.PutStringToStream(bbfs, contractor_name, blk);
			PrintProtocol.PutStringToStream(bbfs, customer_name, blk);
			PrintProtocol.PutStringToStream(bbfs, report_num, blk);
			PrintProtocol.PutStringToStream(bbfs, welding_technolog_map, blk);
			PrintProtocol.PutStringToStream(bbfs, welding_method, blk);
			PrintProtocol.PutStringToStream(bbfs, testing_technolog_map, blk);
			PrintProtocol.PutStringToStream(bbfs, weld_id_number, blk);
			PrintProtocol.PutStringToStream(bbfs, pipe_params, blk);
			PrintProtocol.PutStringToStream(bbfs, brigade_code, blk);
			PrintProtocol.PutStringToStream(bbfs, probe_deskr2, blk);
			PrintProtocol.PutStringToStream(bbfs, standard_name, blk);
			PrintProtocol.PutStringToStream(bbfs, test_block, blk);
			PrintProtocol.PutStringToStream(bbfs, attestation_sertificate, blk);
			PrintProtocol.PutStringToStream(bbfs, attestation_sertificate, blk);
			PrintProtocol.PutStringToStream(bbfs, attestation_sertificate, blk);
			PrintProtocol.PutStringToStream(bbfs, attestation_sertificate, blk);

			// Next come the reflector type and five floats; notch_height 1.5f (0x3FC00000), for
			// example, goes out as 00 00 C0 3F.
			blk.putInt(0, reflector_type);
			arr = blk.array();
			bbfs.write(arr, 0, 4);
			blk.putFloat(0, hole_diam);
			arr = blk.array();
			bbfs.write(arr, 0, 4);
			blk.putFloat(0, notch_width);
			arr = blk.array();
			bbfs.write(arr, 0, 4);
			blk.putFloat(0, notch_height);
			arr = blk.array();
			bbfs.write(arr, 0, 4);
			blk.putFloat(0, N_value);
			arr = blk.array();
			bbfs.write(arr, 0, 4);
			blk.putFloat(0, rejection_area);
			arr = blk.array();
			bbfs.write(arr, 0, 4);

			PrintProtocol.PutStringToStream(bbfs, defectoskopist, blk);
			PrintProtocol.PutStringToStream(bbfs, qualification_sertif, blk);

			// The flag takes a single byte, 1 or 0, unlike the 4-byte ints around it.
			int bint = auto_protocol_number ? 1 : 0;
			bbfs.write(bint);
			blk.putInt(0, next_protocol_number);
			arr = blk.array();
			bbfs.write(arr, 0, 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes every field except type_controlling under keys suffixed with it, so type 1 stores
	 * hole_diam as "Info_HoleDiam1". The caller must commit or apply the returned editor.
	 */
	public SharedPreferences.Editor ToEditor(SharedPreferences.Editor edt) { // Serialize to preferences editor
		// A null string here removes the key, so a later FromPreferences keeps the in-memory value
		// for it.
		edt.putString("Info_LaboratoryName" + type_controlling, laboratory_name);
		edt.putString("Info_AttestSertificate" + type_controlling, attestation_sertificate);
		edt.putString("Info_TestedObject" + type_controlling, tested_object);
		edt.putString("Info_QualityLevel" + type_controlling, quality_level);
		edt.putString("Info_PipelineName" + type_controlling, pipeline_name);
		edt.putString("Info_Kilometrage" + type_controlling, kilometrage);
		edt.putString("Info_ContractorName" + type_controlling, contractor_name);
		edt.putString("Info_CustomerName" + type_controlling, customer_name);
		edt.putString("Info_ReportNum" + type_controlling, report_num);
		edt.putString("Info_WeldingTechnoMap" + type_controlling, welding_technolog_map);
		edt.putString("Info_WeldingMethod" + type_controlling, welding_method);
		edt.putString("Info_TestingTechnoMap" + type_controlling, testing_technolog_map);
		edt.putString("Info_WeldIDNumber" + type_controlling, weld_id_number);
		edt.putString("Info_PipeParams" + type_controlling, pipe_params);
		edt.putString("Info_BrigadeCode" + type_controlling, brigade_code);
		edt.putString("Info_ProbeDeskriptionExtra" + type_controlling, probe_deskr2);
		edt.putString("Info_StandardName" + type_controlling, standard_name);
		edt.putString("Info_TestBlock" + type_controlling, test_block);
		// Numbers are stored as native int, float and boolean entries, so reading one back with a
		// different getter type throws ClassCastException.
		edt.putInt("Info_ReflectorType" + type_controlling, reflector_type);
		edt.putFloat("Info_HoleDiam" + type_controlling, hole_diam);
		edt.putFloat("Info_NotchWidth" + type_controlling, notch_width);
		edt.putFloat("Info_NotchHeight" + type_controlling, notch_height);
		edt.putFloat("Info_N_value" + type_controlling, N_value);
		edt.putFloat("Info_RejectionArea" + type_controlling, rejection_area);
		edt.putString("Info_Defectoskopist" + type_controlling, defectoskopist);
		edt.putString("Info_QualificationSertif" + type_controlling, qualification_sertif);
		edt.putBoolean("Info_AutoProtocolNumber" + type_controlling, auto_protocol_number);
		edt.putInt("Info_NextProtocolNumber" + type_controlling, next_protocol_number);
		return edt;
	}
	
	/**
	 * Loads this type's saved set using the keys ToEditor builds from type_controlling. Any
	 * missing key keeps the current value, so the type must already be set by the constructor or
	 * FromBundle.
	 */
	public void FromPreferences(SharedPreferences sp) { // Serialize from preferences
		laboratory_name = sp.getString("Info_LaboratoryName" + type_controlling, laboratory_name);
		attestation_sertificate = sp.getString("Info_AttestSertificate" + type_controlling, attestation_sertificate);
		tested_object = sp.getString("Info_TestedObject" + type_controlling, tested_object);
		quality_level = sp.getString("Info_QualityLevel" + type_controlling, quality_level);
		pipeline_name = sp.getString("Info_PipelineName" + type_controlling, pipeline_name);
		kilometrage = sp.getString("Info_Kilometrage" + type_controlling, kilometrage);
		contractor_name = sp.getString("Info_ContractorName" + type_controlling, contractor_name);
		customer_name = sp.getString("Info_CustomerName" + type_controlling, customer_name);
		report_num = sp.getString("Info_ReportNum" + type_controlling, report_num);
		welding_technolog_map = sp.getString("Info_WeldingTechnoMap" + type_controlling, welding_technolog_map);
		welding_method = sp.getString("Info_WeldingMethod" + type_controlling, welding_method);
		testing_technolog_map = sp.getString("Info_TestingTechnoMap" + type_controlling, testing_technolog_map);
		weld_id_number = sp.getString("Info_WeldIDNumber" + type_controlling, weld_id_number);
		pipe_params = sp.getString("Info_PipeParams" + type_controlling, pipe_params);
		brigade_code = sp.getString("Info_BrigadeCode" + type_controlling, brigade_code);
		probe_deskr2 = sp.getString("Info_ProbeDeskriptionExtra" + type_controlling, probe_deskr2);
		standard_name = sp.getString("Info_StandardName" + type_controlling, standard_name);
		test_block = sp.getString("Info_TestBlock" + type_controlling, test_block);
		// A missing reflector key resets reflector_type to REFLECTOR_NOTCH rather than keeping the
		// current value.
		reflector_type = sp.getInt("Info_ReflectorType" + type_controlling, REFLECTOR_NOTCH);
		hole_diam = sp.getFloat("Info_HoleDiam" + type_controlling, hole_diam);
		notch_width = sp.getFloat("Info_NotchWidth" + type_controlling, notch_width);
		notch_height = sp.getFloat("Info_NotchHeight" + type_controlling, notch_height);
		N_value = sp.getFloat("Info_N_value" + type_controlling, N_value);
		rejection_area = sp.getFloat("Info_RejectionArea" + type_controlling, rejection_area);
		defectoskopist = sp.getString("Info_Defectoskopist" + type_controlling, defectoskopist);
		qualification_sertif = sp.getString("Info_QualificationSertif" + type_controlling, qualification_sertif);
		auto_protocol_number = sp.getBoolean("Info_AutoProtocolNumber" + type_controlling, auto_protocol_number);
		// Because the key carries the type, each controlling type keeps its own protocol counter.
		next_protocol_number = sp.getInt("Info_NextProtocolNumber" + type_controlling, next_protocol_number);
	}
}
