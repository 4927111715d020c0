package com.pelnelio.ss.support.hwtools.internal.api.core;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.device.core.DeviceUtils;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.support.mcu.api.part.core.MCUUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the argument maps passed to the commander adapter pack functions. The keys are "sn",
 * "addr", "file", "mode" and "part".
 */
public class CommanderArgs {

    public static final FunctionType WRITE_FIRMWARE = FunctionType.make("writeFirmware");
    public static final FunctionType SET_DEBUG_MODE = FunctionType.make("setDebugMode");
    public static final FunctionType GET_DEBUG_MODE = FunctionType.make("getDebugMode");
    public static final FunctionType READ_RPS_FILE_VERSION = FunctionType.make("readRPSVersion");
    public static final FunctionType LOAD_RPS_FILE = FunctionType.make("loadRPSFile");


    private static final String ARG_SERIAL_NUMBER = "sn";
    private static final String ARG_ADDRESS = "addr";
    private static final String ARG_FILE = "file";
    private static final String ARG_MODE = "mode";
    private static final String ARG_PART = "part";

    /**
     * Make args required to be used with the CommanderArgs.WRITE_FIRMWARE
     * adapter pack function
     */
    public static Map<String, Object> makeUploadArguments(IDevice device, String filePath) {
        Map<String, Object> args = new HashMap<>();
        addAddressToCommanderArgs(device, args);
        args.put(ARG_FILE, filePath);
        return args;
    }

    /**
     * Use the serial number if the IP address is localhost or 127.0.0.1,
     * the IP address for other ethernet devices and the serial number
     * for USB devices.
     * @param device
     * @param args
     */
    public static void addAddressToCommanderArgs(IDevice device, Map<String, Object> args) {
        // Exactly one of "sn" or "addr" is added. A local address with no serial number falls
        // through to the Ethernet/USB choice below.
        String ipAddress = device.hardware().adapterIPAddress();
        if (ipAddress != null && (ipAddress.equals("localhost") || ipAddress.equals("127.0.0.1"))) {
                if (device.hardware().adapterSerialNumber() != null) {
                    args.put(ARG_SERIAL_NUMBER, device.hardware().adapterSerialNumber());
                    return;
                }
        }
        if (DeviceUtils.isEthernetDevice(device)) {
            args.put(ARG_ADDRESS, device.hardware().adapterIPAddress());
        } else if (DeviceUtils.isUsbDevice(device)) {
            // The serial number is stored as-is and may be null.
            args.put(ARG_SERIAL_NUMBER, device.hardware().adapterSerialNumber());
        } else {
            // Reached for devices that are neither Ethernet nor USB, so every builder that calls
            // this method can throw.
            throw new IllegalArgumentException("Can't use commander with device: " +  device.toString());
        }
    }

    /**
     * Make args required to be used with CommanderArgs.SET_DEBUG_MODE or
     * CommanderArgs.GET_DEBUG_MODE adapter pack functions
     */
    public static Map<String, Object> makeDebugModeArguments(IDevice device, DebugModeType type) {
        return makeDebugModeArguments(device, type, 0L, 0L);
    }

    /**
     * Make args required to be used with CommanderArgs.SET_DEBUG_MODE or
     * CommanderArgs.GET_DEBUG_MODE adapter pack functions
     */
    public static Map<String, Object> makeDebugModeArguments(IDevice device, DebugModeType type, long startAddr, long endAddr) {
        Map<String, Object> args = new HashMap<>();
        addAddressToCommanderArgs(device, args);
        // A null type adds no "mode" key. DebugModeJob relies on this for the getter, which passes
        // a null type.
        if (type != null) {
            args.put(ARG_MODE, type.toString());
        }
        return args;
    }

    public static Map<String, Object> makeRPSFileVersionArguments(File rpsFile) {
        // Only a file argument and no adapter address, so a null file gives an empty map.
        Map<String, Object> args = new HashMap<>();
        if (rpsFile != null) {
            // Stores the File object itself, while makeUploadArguments stores a path string.
            args.put(ARG_FILE, rpsFile);
        }
        return args;
    }

    public static Map<String, Object> makeLoadRPSFileArguments(IDevice device, File rpsFile) {
        Map<String, Object> args = new HashMap<>();
        addAddressToCommanderArgs(device, args);
        setPartName(device, args);
        if (rpsFile != null) {
            args.put(ARG_FILE, rpsFile);
        }
        return args;
    }

    /**
     * Set the part name argument when the device has a debug part name.
     * @param device
     * @param args
     */
    public static void setPartName(IDevice device, Map<String, Object> args) {
        // The part argument is omitted when no debug part name is found.
        String partName = MCUUtils.getDebugPartName(device, false);
        if (!TextUtils.isEmpty(partName)) {
            args.put(ARG_PART, partName);
        }
    }
}
