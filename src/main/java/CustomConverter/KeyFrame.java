/*
 * Holds one bone-motion or morph key frame and converts it between three forms: a comma-separated
 * text line, a fixed-size little-endian byte record, and the public fields. The text and byte
 * constructors fill fields only after checking the type code and the input length, and they leave
 * defaults when the input is too short. getBytes writes the record layout that the byte
 * constructor reads. toString writes a motion line close to what the text constructor parses, with
 * angles in degrees and the 64 interpolation bytes in hex. copy returns a frame whose quaternion
 * and byte array are new objects.
 */
package CustomConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/** キーフレーム */
public class KeyFrame {

	/** モーションかモーフか */
	public int type;
	/**
	 * The text constructor, the byte constructor and getBytes reject any type other than these two
	 * values.
	 */
	static final int MOTION = 1;
	static final int MORPH = 2;

	/** ボーン、モーフの名前 */
	public String name;

	/** キーフレーム絶対位置 */
	public int frame;

	/** 位置 */
	public float xPos, yPos, zPos;

	/** モーフ値 */
	public float factor;

	/* 回転クォータニオン */
	public Quaternion quat;

	/** 回転 */
	public float rotation;

	/** 補間曲線のデータ */
	public byte[] etc;

	/** キーフレーム？ */
	public boolean keyFrame = false;
	
	/**
	 * Parses "name,frame,..." text. Fewer than 3 fields leaves the frame empty. 3 to 7 fields read
	 * a morph (name, frame, factor). More fields read a motion with position, angles in degrees,
	 * and hex interpolation data in the ninth field.
	 */
	public KeyFrame(String inputs, int type) {
		if(!(type == MOTION || type == MORPH))return;
		this.type = type;
		String[] args = split(inputs, ",");
		if(args.length < 3) {
			return;
		}
		else if(args.length >= 3 && args.length < 8) { //モーフ
			this.name = args[0];
			this.frame = Integer.parseInt(args[1]);
			this.factor = Float.parseFloat(args[2]);
		}
		else {
			this.name = args[0];
			this.frame = Integer.parseInt(args[1]);
			this.xPos = Float.parseFloat(args[2]);
			this.yPos = Float.parseFloat(args[3]);
			this.zPos = Float.parseFloat(args[4]);
			    
				Angle3D ag = new Angle3D();
				ag.x = Float.parseFloat(args[5]);
				ag.y = Float.parseFloat(args[6]);
				ag.z = Float.parseFloat(args[7]);
				Matrix m3d = new Matrix();
				// Angles are converted to radians, applied in ZXY order, and kept only as the
				// quaternion.
				m3d.rotZXYR(ag.deg2rad());
				this.quat = m3d.getQuaternion();

			// In the text constructor, only this motion branch marks the frame as a key frame.
			this.etc = this.fromHexString(args[8]);
			this.keyFrame = true;
		}
		
	}

	/** KeyFrameをバイト配列から復元 */
	public KeyFrame(byte[] ary, int type) {
		// The layout is chosen by array length, not by type: 23 to 110 bytes are read as a morph
		// record, and 111 or more as a motion record.
		if(!(type == MOTION || type == MORPH))return;
		// morphは23バイト
		this.type = type;
		ByteBuffer bb = ByteBuffer.allocate(ary.length);
		bb.put(ary);
		bb.rewind();
		bb.order(ByteOrder.LITTLE_ENDIAN);

		if(ary.length < 23) {
			return;
		}
		else if(ary.length >= 23 && ary.length < 111) {
			try {
				byte[] nameAry = new byte[15];
				for(int i = 0; i < nameAry.length; i++) {
					nameAry[i] = bb.get();
				}
				// The name field is a fixed 15 bytes of MS932, cut at the first NUL so that zero
				// padding does not stay in the name.
				this.name = new String(nameAry, "MS932");
				if(this.name.indexOf(0) >= 0)this.name = this.name.substring(0, this.name.indexOf(0));
				this.frame = bb.getInt();
				this.factor = bb.getFloat();
			}
			catch(Exception e) {
				e.printStackTrace();
				this.keyFrame = true;
			}
		}
		else {
			try {
				byte[] nameAry = new byte[15];
				for(int i = 0; i < nameAry.length; i++) {
					nameAry[i] = bb.get();
				}
				this.name = new String(nameAry, "MS932");
				if(this.name.indexOf(0) >= 0)this.name = this.name.substring(0, this.name.indexOf(0));
				this.frame = bb.getInt();
				this.xPos = bb.getFloat();
				this.yPos = bb.getFloat();
				this.zPos = bb.getFloat();
				float x = bb.getFloat();
				float y = bb.getFloat();
				float z = bb.getFloat();
				float w = bb.getFloat();
				this.quat = new Quaternion(x, y, z, w);
				// 15 name + 4 frame + 12 position + 16 quaternion bytes leave these 64
				// interpolation bytes, for 111 in total.
				byte[] etcAry = new byte[64];
				for(int i = 0; i < etcAry.length; i++) {
					etcAry[i] = bb.get();
				}
				this.etc = etcAry;

			}
			catch(Exception e) {
				e.printStackTrace();
			}
			this.keyFrame = true;

		}
	}//END KeyF

	/** keyFrameのByte配列を取得 111バイト、モーフは23バイト */
	public byte[] getBytes() {
		if(!(type == MOTION || type == MORPH)) {
			System.out.println("Type err:" + this.name + "," + this.frame);
			return null;
		}
		// The record size follows the type: 111 bytes for a motion, 23 for a morph (15 name + 4
		// frame + 4 factor).
		int size = 111;
		if(this.type == KeyFrame.MORPH) {
			size = 23;
		}
		ByteBuffer bb = ByteBuffer.allocate(size);
		bb.put(new byte[size]);
		bb.rewind();
		bb.order(ByteOrder.LITTLE_ENDIAN);

		if(size < 23) {
			return bb.array();
		}
		else if(size >= 23 && size < 111) {
			try {
				//String 15, int, float
				int strLen = 15;
				byte[] nameAry = this.name.getBytes("MS932");
				for(int i = 0; i < nameAry.length; i++) {
					bb.put(nameAry[i]);
				}
				// Names shorter than 15 MS932 bytes are padded with zeros up to the fixed field
				// width.
				for(int i = 0; i < strLen - nameAry.length; i++) {
					bb.put((byte)0);
				}
				bb.putInt(this.frame);
				bb.putFloat(this.factor);
				return bb.array();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		else {

		try {
			//String 15, int, float*7, byte*64
			int strLen = 15;
			byte[] nameAry = this.name.getBytes("MS932");
			for(int i = 0; i < nameAry.length; i++) {
				bb.put(nameAry[i]);
			}
			for(int i = 0; i < strLen - nameAry.length; i++) {
				bb.put((byte)0);
			}	
			bb.putInt(this.frame);
			bb.putFloat(this.xPos);
			bb.putFloat(this.yPos);
			bb.putFloat(this.zPos);
			bb.putFloat(this.quat.x);
			bb.putFloat(this.quat.y);
			bb.putFloat(this.quat.z);
			bb.putFloat(this.quat.w);
			// A frame with no interpolation data writes 64 zero bytes, so the record keeps its
			// 111-byte size.
			if(this.etc != null) {
				for(int i = 0; i < this.etc.length; i++) {
					bb.put(this.etc[i]);
				}
			}
			else {
				for(int i = 0; i < 64; i++) {
					bb.put((byte)0);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		}
		return bb.array();
	}

	/** getHexString */
	public String toHexString(byte[] ary) {
		if(ary == null) {
			// A null array gives the hex text of 64 zero bytes, the width that fromHexString reads.
			return "0x00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		}
		String[] sArray =  {"0", "1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
		String tmpStr = "0x";
		for(int i = 0; i < ary.length; i++) {
			// Each byte yields two digits, high nibble first.
			tmpStr += sArray[ary[i] / 16];
			tmpStr += sArray[ary[i] % 16];
		}
		return tmpStr;
	}

	/** HexStringからbyte数列を戻す */
	public byte[] fromHexString(String hex) {
		//0xを除去して2個ずつ切り出して変換
		byte[] etc = new byte[64];
		for(int i = 0; i < 64; i++) {
			// Reads 64 two-digit pairs after the two-character prefix, so the string needs at
			// least 130 characters.
			etc[i] = Byte.parseByte(hex.substring(2 + 2*i, 2 + 2 + 2*i), 16);
		}
		return etc;
	}
	
	/** コンストラクタ */
	public KeyFrame(String name, int frame,float x, float y, float z,
			float factor,
			Quaternion quat, 
			byte[] etc, int type, boolean keyFrame) {
		// Stores the given quaternion and byte array references without copying and without
		// checking the type.
		this.type = type;
		this.name = name;
		this.frame = frame;
		this.setPos(x, y, z);
		/** モーフ値 */
		this.factor = factor;

		/* 回転クォータニオン */
		this.quat = quat;

		/** 補間曲線のデータ */
		this.etc = etc;

		/** キーフレーム？ */
		this.keyFrame = keyFrame;

	}

	/** ログ用文字列 */
	@Override
	public String toString() {
		String ret = "";
		if(this.type == MORPH) {
		ret = this.name + "," + this.frame + "," + this.factor;
		}
		if(this.type == MOTION) {
		//Quaternionを変換
		Matrix m3d = new Matrix();
		m3d.setQuaternion(quat.x, quat.y, quat.z, quat.w);
		Angle3D ag = m3d.getQuaternionAngle().rad2deg();

		ret = this.name + "," + this.frame + "," + this.xPos + ","
			+ this.yPos + "," + this.zPos + ","
			+ ag.x + "," + ag.y + "," + ag.z + ","
			+ this.toHexString(this.etc);
		}
		return ret;
	}

	/** ログ用文字列 */
	public String toStringMorph() {
		String ret = "";
		ret = this.name + "," + this.frame + "," + this.factor;
		
		return ret;
	}
	
	/** 位置のセット */
	public void setPos(float x, float y, float z) {
		this.xPos = x;
		this.yPos = y;
		this.zPos = z;
	}
	/** コピーを生成 */
	public KeyFrame copy() {
		// The interpolation bytes go into a new array, so later edits to the copy do not reach
		// this frame.
		byte[] etcAry = null;
		if(this.etc != null) {
			etcAry = new byte[this.etc.length];
			for(int i = 0; i < etcAry.length; i++) {
				etcAry[i] = this.etc[i];
			}
		}
		KeyFrame ret = null;
		// A morph copy drops quat and etc; a type that is neither MORPH nor MOTION yields null.
		if(this.type == KeyFrame.MORPH) {
			ret = new KeyFrame(this.name, this.frame,
					this.xPos, this.yPos, this.zPos, 
					this.factor, null, null, this.type, this.keyFrame);
		}
		else if (this.type == KeyFrame.MOTION){
			if(this.quat == null) {
				ret = new KeyFrame(this.name, this.frame,
						this.xPos, this.yPos, this.zPos, 
						this.factor, null, etcAry, this.type, this.keyFrame);
			}
			else {
			ret = new KeyFrame(this.name, this.frame,
					this.xPos, this.yPos, this.zPos, 
					this.factor, this.quat.copy(), etcAry, this.type, this.keyFrame);
			}
		}
		return ret;
	}

	/** split */
	private String[] split(String target, String pattern) {
		// Splits on the literal pattern, not a regex, keeps empty fields and trims each field. For
		// example, "a, b,,c" with "," gives a, b, an empty string and c. A null or empty target is
		// returned as a one-element array holding it.
		if(target == null ||"".equals(target)) {
			return new String[] {target};
		}
		if(pattern == null || "".equals(pattern)) {
			return new String[] {target};
		}
		Vector al = new Vector();
		int i = 0;
		for(int index = 0, pi = pattern.length();
			(index = target.indexOf(pattern, i)) != -1;
			i = index + pi) {
			al.addElement(target.substring(i, index));
		}
		al.addElement(target.substring(i, target.length()));
		String[] ret = new String[al.size()];
		for(int j = 0; j < al.size(); j++) {
			ret[j] = ((String)al.elementAt(j)).trim();
		}
		al.removeAllElements();
		al = null;
		return ret;
	}
}
