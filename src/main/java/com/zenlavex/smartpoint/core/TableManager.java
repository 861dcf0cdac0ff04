/*
 * Builds the byte commands, all with command code "tm", that add, change or delete rows in the
 * power, timing and outlet tables. getModifyTableCmd picks a builder from the table name and
 * operation type. Each builder sets the length, command and uid on the inherited BaseReq state,
 * then writes the header from super.getReq(), a 2-byte table number, an operation byte and the
 * table's fields into a ByteBuffer sized to getLen(). These setters change fields shared by the
 * whole object, so two builds running at the same time on one instance would mix their header
 * values. Rejected input returns null.
 */
package com.zenlavex.smartpoint.core;

import android.util.Log;

import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.bo.Power;
import com.zenlavex.smartpoint.bo.Timing;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.TableUtil;
import com.zenlavex.smartpoint.utils.Tools;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 表管理类。
 *
 */
public class TableManager extends BaseReq {

    private static final long serialVersionUID = 435154952716775872L;

    /**
     * Tag used by every Log and LogUtil call in this class.
     */
    private String TAG = "TableManagementReq";


    /**
     * 增加、修改、删除数据表
     *
     * @param type
     * @param obj
     * @param table 表名
     * @return
     * @throws UnsupportedEncodingException
     */
    public byte[] getModifyTableCmd(int type, Object obj, String table) throws UnsupportedEncodingException {

        // Stays null for any rejected pair of type and table name, so callers must check for null
        // before sending; a null table name throws NullPointerException at the first equals.
        byte[] table_Cmd = null;
        if (type == 2) {// 删除
            // Delete is accepted only for power and timming, so type 2 with outlet falls to the
            // wrong-name log and returns null.
            if (table.equals("power") || table.equals("timming")) {
                table_Cmd = getDeleteTableReq(type, obj, table);
            } else {
                Log.e(TAG, "错误的表名字");
            }

        } else {
            // Any type other than 2 lands here, but the builders accept only 0 and 1 and log and
            // return null for the rest.
            if (table.equals("power")) {
                table_Cmd = getPowerTableReq(type, obj);

            } else if (table.equals("timming")) {
                table_Cmd = getTimmingTableReq(type, obj);

            } else if (table.equals("outlet")) {
                table_Cmd = getOutletTableReq(type, obj);

            } else if (table.equals("outletVersion")) {
                Log.e(TAG, "错误：outletVersion表不允许修改");
            } else {
                Log.e(TAG, "错误的表名字");
            }
        }

        return table_Cmd;
    }

    private byte[] getDeleteTableReq(int type, Object obj, String table) {
        // The object must be an Integer: null throws NullPointerException on unboxing and any
        // other type throws ClassCastException.
        int tableCount = (Integer) obj;

        byte[] tableDel = null;
        // The payload is only the 2-byte count, with no data-length field, so getLen() becomes 2 +
        // 3 + getDefaultLen(), where 3 covers the table number and operation byte.
        int data_Len = 2;
        setLen(data_Len + 3 + getDefaultLen());

        // Command and uid are set before super.getReq() is read below; this builder and the power
        // and timing builders use the application's current uid.
        setCmd("tm");
        setUid(WifiOutletApplication.getInstance().getCurrentUid());

        // Capacity equals getLen(), so if the fields written overrun it, put throws
        // BufferOverflowException, and if they fall short, the get after flip throws
        // BufferUnderflowException; data_Len must equal the sum of the field widths.
        ByteBuffer buffer = ByteBuffer.allocate(getLen());
        buffer.put(super.getReq());// 默认
        buffer.put(Tools.itoReverseb(TableUtil.getTableNoByTableName(table), 2));// 表
        buffer.put((byte) type);
        buffer.put(Tools.itoReverseb(tableCount, 2));
        ((Buffer) buffer).flip();
        tableDel = new byte[getLen()];
        buffer.get(tableDel);
        return tableDel;
    }

    /**
     * 修改电力表
     *
     * @param type
     * @param object
     * @return
     * @throws UnsupportedEncodingException
     */
    private byte[] getPowerTableReq(int type, Object object) throws UnsupportedEncodingException {

        byte[] powerTable = null;
        // Only 0 and 1 build a row; the object is cast to Power with no null or type check.
        if (type == 0 || type == 1) {
            Power power = (Power) object;
            // 10 = 2-byte data length + 4-byte watt value + 4-byte time; the length field stores
            // 10 - 2 = 8, the bytes that follow it.
            int data_Len = 10;
            setLen(data_Len + 3 + getDefaultLen());

            setCmd("tm");
            setUid(WifiOutletApplication.getInstance().getCurrentUid());

            ByteBuffer buffer = ByteBuffer.allocate(getLen());
            buffer.put(super.getReq());// 默认
            buffer.put(Tools.itoReverseb(TableUtil.getTableNoByTableName("power"), 2));// 表
            buffer.put((byte) type);// 操作
            buffer.put(Tools.itoReverseb(data_Len - 2, 2));// 数据长度
            // The (int) cast drops whatever an int cannot hold before the value is packed into 4
            // bytes.
            buffer.put(Tools.itoReverseb((int) power.getW(), 4));
            buffer.put(Tools.itoReverseb((int) power.getTime(), 4));// 时间

            ((Buffer) buffer).flip();
            powerTable = new byte[getLen()];
            buffer.get(powerTable);
        } else {
            Log.e(TAG, "错误的操作类型 type = " + type);
        }

        return powerTable;
    }

    /**
     * 修改定时表
     *
     * @param type
     * @param object
     * @return
     * @throws UnsupportedEncodingException
     */
    private byte[] getTimmingTableReq(int type, Object object) throws UnsupportedEncodingException {

        byte[] timmingTable = null;
        if (type == 0 || type == 1) {
            Timing timming = (Timing) object;
            // 30 = 2 length + 2 number + 16 name + 2 value + 2 year + 6 single bytes for month
            // through week; the length field stores 28.
            int data_Len = 30;
            setLen(data_Len + 3 + getDefaultLen());

            setCmd("tm");
            setUid(WifiOutletApplication.getInstance().getCurrentUid());

            ByteBuffer buffer = ByteBuffer.allocate(getLen());
            buffer.put(super.getReq());// 默认
            buffer.put(Tools.itoReverseb(TableUtil.getTableNoByTableName("timming"), 2));// 表
            buffer.put((byte) type);// 操作
            buffer.put(Tools.itoReverseb(data_Len - 2, 2));// 数据长度
            buffer.put(Tools.itoReverseb(timming.getTimmingNo(), 2));// 定时编号
            // Appending an empty string turns a null name into the text null; 16 is the width
            // counted in data_Len.
            buffer.put(Tools.StringToBytes(timming.getName() + "", 16));// 名字
            buffer.put(Tools.itoReverseb(timming.getValue(), 2));// 值
            buffer.put(Tools.itoReverseb(timming.getYear(), 2));// 年
            // Each (byte) cast keeps only the low 8 bits, so a value above 255 wraps, for example
            // 300 becomes 44.
            buffer.put((byte) timming.getMonth());// 月
            buffer.put((byte) timming.getDay());// 日
            buffer.put((byte) timming.getHour());// 时
            buffer.put((byte) timming.getMinute());// 分
            buffer.put((byte) timming.getSecond());// 秒
            buffer.put((byte) timming.getWeek());// 周

            ((Buffer) buffer).flip();
            timmingTable = new byte[getLen()];
            buffer.get(timmingTable);
        } else {
            Log.e(TAG, "错误的操作类型 type = " + type);
        }
        return timmingTable;
    }

    /**
     * 修改插座表
     *
     * @param type
     * @param object
     * @return
     * @throws UnsupportedEncodingException
     */
    private byte[] getOutletTableReq(int type, Object object) throws UnsupportedEncodingException {

        byte[] outletTableCmd = null;
        if (type == 0 || type == 1) {
            Outlet outlet = (Outlet) object;
            // A null remote password skips the whole build and returns null without logging
            // anything.
            String remotePassword = outlet.getRemotePassword();
            // 140 = 2 length + 2 number + 2 version + three 12-byte fields + 16 name + 2 operation
            // type + three 4-byte versions + 2 and 4 for the static server + 2 and 40 for the
            // domain server + three 4-byte addresses + six single bytes + 2 countdown seconds; the
            // length field stores 138.
            int data_Len = 140;
            if (remotePassword != null) {
                setLen(data_Len + 3 + getDefaultLen());
                setCmd("tm");
                // Uses the outlet's own uid rather than the application's current uid.
                setUid(outlet.getUid());

                ByteBuffer buffer = ByteBuffer.allocate(getLen());
                buffer.put(super.getReq());// 默认
                buffer.put(Tools.itoReverseb(TableUtil.getTableNoByTableName("outlet"), 2));// 表
                buffer.put((byte) type);// 操作
                buffer.put(Tools.itoReverseb(data_Len - 2, 2));// 数据长度
                buffer.put(Tools.itoReverseb(outlet.getOutletNo(), 2));// 设备序号
                // Version, uid and local password go through hex conversion at fixed widths, while
                // the remote password and name are written as text through StringToBytes.
                buffer.put(StringUtil.hexStringToBytes(outlet.getVersionID() + "", 2));// 版本信息
                buffer.put(StringUtil.hexStringToBytes(outlet.getUid() + "", 12));// MAC地址
                buffer.put(StringUtil.hexStringToBytes(outlet.getLocalPassword() + "", 12));// 本地密码
                buffer.put(Tools.StringToBytes(outlet.getRemotePassword(), 12));// 远程密码
                buffer.put(Tools.StringToBytes(outlet.getName() + "", 16));// 设备名称
                buffer.put(Tools.itoReverseb(outlet.getOperateType(), 2));// 操作类型
                buffer.put(Tools.itoReverseb(outlet.getHardwVersion(), 4));// 硬件版本
                buffer.put(Tools.itoReverseb(outlet.getFirmwareVersion(), 4));// 当前固件版本
                buffer.put(Tools.itoReverseb(outlet.getCC3000FirmwareVersion(), 4));// CC3000固件版本
                buffer.put(Tools.itoReverseb(outlet.getStaticServerPort(), 2));// 静态服务器端口
                // This address and the three local address fields below each take 4 bytes and use
                // the same hex conversion.
                buffer.put(StringUtil.hexStringToBytes(outlet.getStaticServerIP() + "", 4));// 静态服务器IP
                buffer.put(Tools.itoReverseb(outlet.getDomainServerPort(), 2));// 动态服务器端口
                buffer.put(Tools.StringToBytes(outlet.getDomainName(), 40));// 动态服务器域名
                buffer.put(StringUtil.hexStringToBytes(outlet.getLocalStaticIP(), 4));// 本地设备静态IP
                buffer.put(StringUtil.hexStringToBytes(outlet.getLocalGateway(), 4));// 本地网关
                buffer.put(StringUtil.hexStringToBytes(outlet.getLocalNetMask(), 4));// 子网掩码
                buffer.put((byte) outlet.getDST());
                buffer.put((byte) outlet.getDiscoverMode());
                buffer.put((byte) outlet.getTimeZoneSet());
                buffer.put((byte) outlet.getTimeZone());
                buffer.put((byte) outlet.getCountdownType());// 倒计时类型
                buffer.put((byte) outlet.getCommand());
                buffer.put(Tools.itoReverseb(outlet.getSecond(), 2));// 倒计时时间

                ((Buffer) buffer).flip();
                // Logs getLen() next to the buffer capacity, which are equal because the buffer
                // was allocated from getLen().
                LogUtil.d(TAG, getLen() + ",buf.length=" + buffer.capacity() + ",outlet=" + outlet);

                outletTableCmd = new byte[getLen()];
                buffer.get(outletTableCmd);

            }
        } else {
            LogUtil.e(TAG, "错误的操作类型 type = " + type);
        }

        return outletTableCmd;
    }

}
