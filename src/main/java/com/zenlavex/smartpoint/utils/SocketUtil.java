/*
 * Maps a device type and a status to the drawable resource id of its icon. It takes the image from
 * a large set when isSelected is true and from a small set otherwise. Types 0 to 6 each have their
 * own off, on and offline images, and any other type falls back to the type 4 socket images.
 * Within each type, a status other than 0, 1 or 2 gets the off image.
 */
package com.zenlavex.smartpoint.utils;

import com.zenlavex.smartpoint.R;

/**
 * 设备图片的工具类
 */
public class SocketUtil {

	/**
	 * 根据设备的类型和状态获取对应的图片
	 * 
	 * @param operatetype 设备类型
	 * @param status 0关 1开 2离线
	 * @param isSelected true取大图，false取小图
	 * @return 图片资源id
	 */
	public static int getPicIdByOperatetype(int operatetype, int status,
			boolean isSelected) {
		// Every branch below assigns id, so this initial 0 is never returned.
		int id = 0;
		// isSelected alone picks the size, and the type and status checks are repeated the same
		// way in both halves, so a new type must be added in both.
		if (isSelected) {
			// For example, operatetype 0 with status 2 returns offline_blub_l, and with status 7
			// it falls to default and returns off_blub_l.
			if (operatetype == 0) {
				switch (status) {
				case 0:
					id = R.drawable.off_blub_l;
					break;
				case 1:
					id = R.drawable.on_blub_l;
					break;
				case 2:
					id = R.drawable.offline_blub_l;
					break;
				default:
					id = R.drawable.off_blub_l;
					break;
				}
			} else if (operatetype == 1) {
				switch (status) {
				case 0:
					id = R.drawable.off_fan_l;
					break;
				case 1:
					id = R.drawable.on_fan_l;
					break;
				case 2:
					id = R.drawable.offline_fan_l;
					break;
				default:
					id = R.drawable.off_fan_l;
					break;
				}
			} else if (operatetype == 2) {
				switch (status) {
				case 0:
					id = R.drawable.off_air_l;
					break;
				case 1:
					id = R.drawable.on_air_l;
					break;
				case 2:
					id = R.drawable.offline_air_l;
					break;
				default:
					id = R.drawable.off_air_l;
					break;
				}
			} else if (operatetype == 3) {
				switch (status) {
				case 0:
					id = R.drawable.off_switch_l;
					break;
				case 1:
					id = R.drawable.on_switch_l;
					break;
				case 2:
					id = R.drawable.offline_switch_l;
					break;
				default:
					id = R.drawable.off_switch_l;
					break;
				}
			} else if (operatetype == 4) {
				switch (status) {
				case 0:
					id = R.drawable.off_socket_l;
					break;
				case 1:
					id = R.drawable.on_socket_l;
					break;
				case 2:
					id = R.drawable.offline_socket_l;
					break;
				default:
					id = R.drawable.off_socket_l;
					break;
				}
			} else if (operatetype == 5) {
				switch (status) {
				case 0:
					id = R.drawable.socket_off_l_o;
					break;
				case 1:
					id = R.drawable.socket_on_l_o;
					break;
				case 2:
					id = R.drawable.socket_offline_l_o;
					break;
				default:
					id = R.drawable.socket_off_l_o;
					break;
				}
			} else if (operatetype == 6) {
				switch (status) {
				case 0:
					id = R.drawable.european_standard_socket_off;
					break;
				case 1:
					id = R.drawable.european_standard_socket_on;
					break;
				case 2:
					id = R.drawable.european_standard_socket_offline;
					break;
				default:
					id = R.drawable.european_standard_socket_off;
					break;
				}
			}  else {
				switch (status) {
				case 0:
					id = R.drawable.off_socket_l;
					break;
				case 1:
					id = R.drawable.on_socket_l;
					break;
				case 2:
					id = R.drawable.offline_socket_l;
					break;
				default:
					id = R.drawable.off_socket_l;
					break;
				}
			}
		} else {
			// Mirrors the large branch type by type, swapping each image for its _s or _s_o small
			// counterpart.
			if (operatetype == 0) {
				switch (status) {
				case 0:
					id = R.drawable.off_blub_s;
					break;
				case 1:
					id = R.drawable.on_blub_s;
					break;
				case 2:
					id = R.drawable.offline_blub_s;
					break;
				default:
					id = R.drawable.off_blub_s;
					break;
				}
			} else if (operatetype == 1) {
				switch (status) {
				case 0:
					id = R.drawable.off_fan_s;
					break;
				case 1:
					id = R.drawable.on_fan_s;
					break;
				case 2:
					id = R.drawable.offline_fan_s;
					break;
				default:
					id = R.drawable.off_fan_s;
					break;
				}
			} else if (operatetype == 2) {
				switch (status) {
				case 0:
					id = R.drawable.off_air_s;
					break;
				case 1:
					id = R.drawable.on_air_s;
					break;
				case 2:
					id = R.drawable.offline_air_s;
					break;
				default:
					id = R.drawable.off_air_s;
					break;
				}
			} else if (operatetype == 3) {
				switch (status) {
				case 0:
					id = R.drawable.off_switch_s;
					break;
				case 1:
					id = R.drawable.on_switch_s;
					break;
				case 2:
					id = R.drawable.offline_switch_s;
					break;
				default:
					id = R.drawable.off_switch_s;
					break;
				}
			} else if (operatetype == 4) {
				switch (status) {
				case 0:
					id = R.drawable.off_socket_s;
					break;
				case 1:
					id = R.drawable.on_socket_s;
					break;
				case 2:
					id = R.drawable.offline_socket_s;
					break;
				default:
					id = R.drawable.off_socket_s;
					break;
				}
			} else if (operatetype == 5) {
				switch (status) {
				case 0:
					id = R.drawable.socket_off_s_o;
					break;
				case 1:
					id = R.drawable.socket_on_s_o;
					break;
				case 2:
					id = R.drawable.socket_offline_s_o;
					break;
				default:
					id = R.drawable.socket_off_s_o;
					break;
				}
			}else if (operatetype == 6) {
				switch (status) {
				case 0:
					id = R.drawable.european_standard_socket_off_s;
					break;
				case 1:
					id = R.drawable.european_standard_socket_on_s;
					break;
				case 2:
					id = R.drawable.european_standard_socket_offline_s;
					break;
				default:
					id = R.drawable.european_standard_socket_off_s;
					break;
				}
			} else {
				switch (status) {
				case 0:
					id = R.drawable.off_socket_s;
					break;
				case 1:
					id = R.drawable.on_socket_s;
					break;
				case 2:
					id = R.drawable.offline_socket_s;
					break;
				default:
					id = R.drawable.off_socket_s;
					break;
				}
			}
		}
		return id;
	}

}
