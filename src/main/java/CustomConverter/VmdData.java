/*
 * Holds one VMD motion file's data in memory and converts it between the binary VMD layout and an
 * MS932 CSV text form. The load methods fill the header strings and the motion and morph KeyFrame
 * arrays, and the save methods write them back, turning null motion entries into all-zero 111-byte
 * records. The remaining methods treat motionFrames as a table of bone tracks: getTableByName
 * extracts one bone, expand fills every frame in a range and interpolates rotations between keys,
 * compress picks frames back out, and overWrite, addMotion and deleteByName merge or trim tables.
 * Several of these assume motionFrames is sorted by frame number, which sort and expand establish.
 */
package CustomConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * VMDフォーマットのモーションデータを格納するための
 * データ型
 */
public class VmdData{
	//Vmd ヘッダーデータ
	String headerName;
	/**
	 * headerName and modelName sit in 30-byte and 20-byte MS932 fields in the binary form, and on
	 * the first two lines of the CSV form.
	 */
	String modelName;
	/**
	 * Bone keyframes, built as KeyFrame.MOTION; tables made by getTableByName, expand and compress
	 * fill only this array and leave morphFrames null.
	 */
	KeyFrame[] motionFrames;
	/**
	 * Morph keyframes, built as KeyFrame.MORPH from 23-byte records.
	 */
	KeyFrame[] morphFrames;

	public VmdData(){}

	/**
	 * Expects the layout saveCsvFile writes: header line, model name line, a motion count, that
	 * many motion lines, then a morph count and that many morph lines. The trailing camera and
	 * accessory counts are not read.
	 */
	public void loadCsvFile(File csvfile){
		String line;
		//CSV なのでとりあえず読み込む
		Vector csv = new Vector();
		try{
			FileInputStream fis = new FileInputStream(csvfile);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis, "MS932"));
			while((line = in.readLine()) != null){
				csv.add(line);
			}
			in.close();
		}catch(Exception e){e.printStackTrace(); return;}

		int ptr = 0;

		//ヘッダーの読み込み
		headerName = (String)csv.elementAt(0);
		// Only the text before the first comma of the first line is kept as the header name,
		// trimmed by split.
		String[] token = split(headerName, ",");
		if(token != null && token.length > 0){
			headerName = token[0];
		}
		modelName  = (String)csv.elementAt(1);

		//モーションデータの読み込み
		ptr = 2;
		// Each count decides how many following lines are parsed, so ptr walks forward: motion
		// lines start at index 3 and the morph count sits at index 3 plus mocNum.
		int mocNum = Integer.parseInt((String)csv.elementAt(ptr));
		ptr++;
		motionFrames = new KeyFrame[mocNum];
		int i;
		for(i=0;i<mocNum;i++){
			line = (String)csv.elementAt(ptr+i);
			motionFrames[i] = new KeyFrame(line, KeyFrame.MOTION);
		}

		//モーフデータの読み込み
		ptr += mocNum;
		int morphNum = Integer.parseInt((String)csv.elementAt(ptr));
		ptr++;
		morphFrames = new KeyFrame[morphNum];
		for(i=0;i<morphNum;i++){
			line = (String)csv.elementAt(ptr+i);
			morphFrames[i] = new KeyFrame(line, KeyFrame.MORPH);
		}
	}

	/**
	 * Reads the little-endian VMD layout: 30-byte header, 20-byte model name, a 4-byte motion
	 * count followed by 111-byte records, then a 4-byte morph count followed by 23-byte records;
	 * any later sections are not read. A file that cannot be read or parsed leaves motionFrames null.
	 */
	public void loadVmdFile(File vmdfile){
		byte[] b = null;
		ByteBuffer buff;
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(vmdfile));
			// The whole file is read into one array sized by available() before any parsing
			// starts.
			b = new byte[dis.available()];
			dis.readFully(b);
			dis.close();
		}catch (Exception e) {e.printStackTrace(); return;}
		try {
			buff = ByteBuffer.allocate(b.length);
			buff.put(b);
			buff.rewind();
			// The byte order must be set before the getInt calls below read the counts.
			buff.order(ByteOrder.LITTLE_ENDIAN);

			//30Byte のヘッダーを読み込む
			byte[] data = new byte[30];
			for(int i=0;i<data.length;i++) data[i] = buff.get();
			headerName = new String(data, "MS932");
			// The header name ends at the first NUL byte within its 30-byte field.
			headerName = headerName.substring(0, headerName.indexOf(0));

			//20Byte のモデル名を読み込む
			data = new byte[20];
			for(int i=0;i<data.length;i++) data[i] = buff.get();
			modelName = new String(data, "MS932");
			int len = modelName.indexOf(0);
			// A field with no NUL can end inside a double-byte character, which the decoder turns
			// into U+FFFD, so cutting there drops that partial character; a field filled by whole
			// characters is the name as it is.
			if(len == -1) len = modelName.indexOf(0xFFFD); //0 が無いときは置換文字までを名前とする
			if(len == -1) len = modelName.length();
			modelName = modelName.substring(0, len);

			//モーションフレーム数の取得
			int motionSize = buff.getInt();

			//モーションの読み込み
			data = new byte[111];
			// One 111-byte scratch array is refilled for every motion record before KeyFrame
			// parses it.
			motionFrames = new KeyFrame[motionSize];
			for(int i=0;i<motionSize;i++){
				for(int j=0;j<data.length;j++) data[j] = buff.get();
				motionFrames[i] = new KeyFrame(data, KeyFrame.MOTION);
			}

			//モーフフレーム数の取得
			int morphSize = buff.getInt();
			morphFrames = new KeyFrame[morphSize];
			for(int i=0;i<morphSize;i++){
				data = new byte[23];
				for(int j=0;j<data.length;j++) data[j] = buff.get();
				morphFrames[i] = new KeyFrame(data, KeyFrame.MORPH);
			}
 	 	}catch(Exception e){e.printStackTrace(); motionFrames = null;}
	}

	/**
	 * Writes the text form that loadCsvFile reads, one record per line. A null motion entry
	 * becomes 0x followed by 222 zero hex digits, which is 111 zero bytes, so the count line still
	 * matches the number of records.
	 */
	public void saveCsvFile(File toSave)  {
		//出力ストリーム
		try (FileOutputStream fos = new FileOutputStream(toSave)) {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "MS932"));
			bw.write(headerName);
			bw.newLine();
			bw.write(modelName);
			bw.newLine();
			bw.write(""+motionFrames.length);
			bw.newLine();
			for(int i=0;i<motionFrames.length;i++){
				if(motionFrames[i] != null){
					bw.write(motionFrames[i].toString());
					bw.newLine();
				}else{
					System.out.println(i+":null");
					bw.write("0x");
					for(int j=0;j<111;j++) bw.write("00");
					bw.newLine();
				}
			}
			bw.write(""+morphFrames.length);
			bw.newLine();
			for(int i=0;i<morphFrames.length;i++){
				bw.write(morphFrames[i].toStringMorph());
				bw.newLine();
			}

			//カメラデータの保存
			bw.write("0");
			bw.newLine();
			//アクセサリデータの保存
			bw.write("0");
			bw.newLine();
			bw.close();
		}catch(Exception e){e.printStackTrace();}
	 }

	/**
	 * VMD の保存
	 */
	public void saveVmdFile(File toSave){
		//54 = headerNameBytes(30) + modelNameBytes(20) + motionData(4)
		int allSize = 54 + 111 * motionFrames.length + 4 + 23 * morphFrames.length;
		// For 2 motion frames and 1 morph frame this gives 54 + 222 + 4 + 23 = 303 bytes; the lone
		// 4 is the morph count.
		ByteBuffer buff = ByteBuffer.allocate(allSize);
		byte f[] = new byte[allSize];
		buff.put(f);
		// rewind returns the position to 0 after the zero fill, so the fields below are written
		// from the start of the buffer.
		buff.rewind();
		buff.order(ByteOrder.LITTLE_ENDIAN); //おなじみのLittle Endian
		try{
			// Zero padding to the fixed widths puts the motion count at byte 50 when both names
			// fit their fields.
			byte[] b = headerName.getBytes("MS932");
			for(int i=0;i<b.length;i++) buff.put(b[i]);
			//残りを0x00で埋める
			for(int i=0;i<(30-b.length);i++) buff.put((byte)0);

			b = modelName.getBytes("MS932");
			for(int i=0;i<b.length;i++) buff.put(b[i]);
			//残りを0x00で埋める
			for(int i=0;i<(20-b.length);i++) buff.put((byte)0);

		}catch(Exception e){e.printStackTrace();}

		// A null motion entry becomes 111 zero bytes so the records after it keep their offsets.
		buff.putInt(motionFrames.length);
		byte[] motion;
		for(int i=0;i<motionFrames.length;i++){
			if(motionFrames[i] != null){
				motion = motionFrames[i].getBytes();
				if(motion.length > 111) System.out.println("motion.length:" + motion.length);
				for(int j=0;j<motion.length;j++) buff.put(motion[j]);
			}else{
				System.out.println(i+":null");
				for(int j=0;j<111;j++) buff.put((byte)0);
			}
		}
		buff.putInt(morphFrames.length);
		byte[] morph;
		for(int i=0;i<morphFrames.length;i++){
			morph = morphFrames[i].getBytes();
			if(morph.length > 23) System.out.println("morph.length:" + morph.length);
			for(int j=0;j<morph.length;j++) buff.put(morph[j]);
		}

		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(toSave))) {
			dos.write(buff.array(),0,buff.array().length);
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Returns copies of every motion frame named name, in current order; frames with a null name
	 * are skipped, and the new table's header, model name and morphFrames stay null.
	 */
	public VmdData getTableByName(String name){
		Vector vect = new Vector();
		for(int i=0;i<motionFrames.length;i++){
			if(motionFrames[i].name == null) continue;
			if(motionFrames[i].name.equals(name)) vect.add(motionFrames[i].copy());
		}
		KeyFrame[] kf = new KeyFrame[vect.size()];
		for(int i=0;i<kf.length;i++){
			kf[i] = (KeyFrame)vect.elementAt(i);
		}
		VmdData table = new VmdData();
		table.motionFrames = kf;
		return table;
	}

/*
 * VmdData の操作
 * table = mocap.getTableByName(name)		mocap から部位データだけを抜き取る
 * table = table.expand(begin, end)			begin ～ end の全フレームのデータにする、キーの間は slerp で補完する
 * table = table.compress(compressor)		compressor のフレームのみ table から取り出す
 * table = table.compress(keyFramelist)		keyFramelist のフレームのみ table から取り出す
 * table = table.compress()					table のキーフレームのみ取り出す
 * table.deleteByName(name)					table のある名前のデータを全部削除する
 * table.overWrite(subtable)				subtable を table に重ね書きする
 * table.addMotion(subtable)				subtable を table の後ろにつなげる
 */

	public void deleteByName(String n){
		// Removes in place every motion frame named n; frames with a null name are kept and
		// printed. Survivors keep their order and are the same objects, not copies.
		Vector vect = new Vector();
		for(int i=0;i<motionFrames.length;i++){
			if(motionFrames[i].name == null){
				vect.addElement(motionFrames[i]);
				System.out.println("ななし:"+motionFrames[i].toString());
			}else{
				if(!motionFrames[i].name.equals(n)) vect.addElement(motionFrames[i]);
			}
		}
		KeyFrame[] kfs = new KeyFrame[vect.size()];
		for(int i=0;i<kfs.length;i++){
			kfs[i] = (KeyFrame)vect.elementAt(i);
		}
		motionFrames = kfs;
	}

	/**
	 * 前のモーションの後にもう一つ
	 */
	public void addMotion(VmdData other){
		// Appends other's frames after this table's without sorting or copying, so both tables
		// then share those KeyFrame objects; null entries are kept and reported.
		Vector vect = new Vector();
		for(int i=0;i<motionFrames.length;i++){
			vect.addElement(motionFrames[i]);
			if(motionFrames[i] == null) System.out.println("addMotion org");
		}
		for(int i=0;i<other.motionFrames.length;i++){
			vect.addElement(other.motionFrames[i]);
			if(other.motionFrames[i]== null) System.out.println("addMotion table");
		}

		KeyFrame[] kfs = new KeyFrame[vect.size()];
		for(int i=0;i<kfs.length;i++){
			kfs[i] = (KeyFrame)vect.elementAt(i);
		}
		motionFrames = kfs;
	}

	/**
	 * モーションとモーフをフレーム番号順にソートする
	 */
	public void sort(){
		// Bubble sort by frame number that swaps only on a strictly greater frame, so entries with
		// equal frame numbers, such as several bones keyed at one frame, keep their relative
		// order.
		KeyFrame temp = null;
		//モーションデータのソート
		if(motionFrames != null){
			for(int i=0;i<motionFrames.length-1;i++){
				for(int j=0;j<motionFrames.length-1-i;j++){
					if(motionFrames[j].frame > motionFrames[j+1].frame){
						temp = motionFrames[j];
						motionFrames[j] = motionFrames[j+1];
						motionFrames[j+1] = temp;
					}
				}
			}
		}
		//モーフデータのソート
		if(morphFrames != null){
			for(int i=0;i<morphFrames.length-1;i++){
				for(int j=0;j<morphFrames.length-1-i;j++){
					if(morphFrames[j].frame > morphFrames[j+1].frame){
						temp = morphFrames[j];
						morphFrames[j] = morphFrames[j+1];
						morphFrames[j+1] = temp;
					}
				}
			}
		}
	}

	/**
	 * 重ね書き
	 * 同じフレーム番号のフレームを other のもので置き換える
	 */
	public void overWrite(VmdData other){
		// Two-pointer walk needing both tables sorted by frame. Example: this holds frames 0 to 4
		// and other holds 1 and 3, so slots 1 and 3 are replaced and the loop stops. A frame of
		// other below this slot's frame has no slot here and is passed over. Replaced slots hold
		// other's own objects.
		if(other.motionFrames.length <= 0) return;
		int otherCount = 0;
		// my が other に追従する形で for.
		for(int i=0;i<motionFrames.length;i++){
			while(other.motionFrames[otherCount].frame < motionFrames[i].frame){
				if(++otherCount >= other.motionFrames.length) return;
			}
			if(motionFrames[i].frame == other.motionFrames[otherCount].frame){
				motionFrames[i] = other.motionFrames[otherCount];
				otherCount++;
			}
			// other を全て重ねたら終了
			if(otherCount >= other.motionFrames.length) break;
		}
	}

	/**
	 * コピー
	 */
	public VmdData copy(){
		// Both frame arrays are rebuilt from KeyFrame.copy, so edits to the copy's frames do not
		// reach this table; a null array stays null.
		VmdData table = new VmdData();
		table.headerName = headerName;
		table.modelName = modelName;
		//morphFrame, motionFrameのコピー
		if (motionFrames != null) {
		    if(motionFrames.length >= 0){
			table.motionFrames = new KeyFrame[motionFrames.length];
			for(int i=0;i<motionFrames.length;i++){
				table.motionFrames[i] = motionFrames[i].copy();
			}
		    }
		}
		if (morphFrames != null) {
		    if(morphFrames.length >= 0){
			table.morphFrames = new KeyFrame[morphFrames.length];
			for(int i=0;i<morphFrames.length;i++){
				table.morphFrames[i] = morphFrames[i].copy();
			}
		    }
		}

		return table;
	}

	/**
	 * あるキーフレーム間を補完でつなげる Quaternion のslerp を利用
	 * このメソッドは内部の間隔だけ、前後のデータを追加するものではない
	 */
	public VmdData expand(){
		// The range is this table's own first and last frame numbers, so nothing is added before
		// the first key or after the last.
		return expand(getMinFrameNumber(), getMaxFrameNumber());
	}

	/**
	 * start ～ end の全フレームを持つデータを作る
	 * キーの無いフレームは名前が空で、前後のキーの quat を slerp で補完する
	 */
	public VmdData expand(int start, int end){
		// sort reorders this table in place, which overWrite below needs.
		sort();
		VmdData full = new VmdData();
		// One placeholder per frame, each with an empty name; e.g. start 10 and end 14 give 5
		// slots, slot i holding frame 10 + i.
		KeyFrame[] fullMotionFrames = new KeyFrame[end - start + 1];
		//とりあえず全てのフレームを空のデータで埋める
		for(int i=0;i<end-start+1;i++){
			fullMotionFrames[i] = new KeyFrame("",start+i,0,0,0,0,null,null,KeyFrame.MOTION,false);
		}
		full.motionFrames = fullMotionFrames;
		// With no source frames the result is all placeholders.
		if(motionFrames.length <= 0) return full;

		//フルキーフレームの被せ
		full.overWrite(this);
		//末尾が空なら元データの最後のフレームで埋めて番兵とする
		if(full.motionFrames[full.motionFrames.length-1].name.equals("")){
			// A named last slot gives the loop below something to interpolate toward, so trailing
			// gaps take the last source frame's rotation; the copy takes the slot's frame, end.
			full.motionFrames[full.motionFrames.length-1] = motionFrames[motionFrames.length-1].copy();
			full.motionFrames[full.motionFrames.length-1].frame = end;
		}
		//先頭が空なら start の位置の回転で埋める (最初のキーより前は最初のキーの回転)
		if(full.motionFrames[0].name.equals("")){
			int k = 0;
			while(k < motionFrames.length-1 && motionFrames[k+1].frame < start) k++;
			full.motionFrames[0] = motionFrames[k].copy();
			full.motionFrames[0].frame = start;
			if(motionFrames[k].frame < start && k < motionFrames.length-1) full.motionFrames[0].quat = new Quaternion().slerp(motionFrames[k].quat, motionFrames[k+1].quat, ((float)(start-motionFrames[k].frame))/((float)(motionFrames[k+1].frame-motionFrames[k].frame)));
		}

		//keyFrame の補完作業
		int keyFirst = 0;
		int keyLast = 0;
		Quaternion firstQuat = null;
		Quaternion lastQuat = null;
		int i = 0;
		int key = 0;
		// Each pass starts at slot i, finds the next named slot keyLast and slerps each slot
		// between them with t = (key - keyFirst) / (keyLast - keyFirst); named slots 0 and 4 give
		// slot 2 t = 0.5. Filled slots keep their empty names, only quat changes, and the loop
		// ends when no named slot follows i.
		while(true){
			//基準quat の検索
			firstQuat = full.motionFrames[i].quat;
			lastQuat = null;
			for(key=i+1;key<full.motionFrames.length;key++){
				if(!full.motionFrames[key].name.equals("")){
					keyFirst = i;
					keyLast = key;
					lastQuat = full.motionFrames[key].quat;
					break;
				}
			}
			if(lastQuat == null) lastQuat = firstQuat;
			if(key >= full.motionFrames.length) break;
			//基準quat の補完
			for(key = i+1;key<keyLast;key++){
				Quaternion q = new Quaternion();
				full.motionFrames[key].quat = q.slerp(firstQuat, lastQuat, ((float)(key-keyFirst))/((float)( keyLast - keyFirst)));
			}
			i = keyLast;
		}
		return full;
	}

	/**
	 * compressor と同じフレーム番号のフレームだけを取り出す
	 */
	public VmdData compress(VmdData compressor){
		// Picks, in order, the frames whose numbers match compressor's, walking both sorted tables
		// once. The result has compressor's length; a frame not found leaves its slot and every
		// later slot null. Returned frames are this table's own objects.
		VmdData result = new VmdData();
		result.motionFrames = new KeyFrame[compressor.motionFrames.length];
		int keyCount = 0;
		for(int i=0;i<motionFrames.length;i++){
			if(compressor.motionFrames[keyCount].frame == motionFrames[i].frame){
				result.motionFrames[keyCount] = motionFrames[i];
				keyCount++;
			}
			if(keyCount >= compressor.motionFrames.length) break;
		}
		return result;
	}

	/**
	 * keyFramelist のフレーム番号のフレームだけを取り出す
	 */
	public VmdData compress(int[] keyFramelist){
		// Same walk as compress(VmdData), driven by an ascending list of frame numbers such as
		// getKeyFrameList returns.
		VmdData result = new VmdData();
		result.motionFrames = new KeyFrame[keyFramelist.length];
		int keyCount = 0;
		for(int i=0;i<motionFrames.length;i++){
			if(keyFramelist[keyCount] == motionFrames[i].frame){
				result.motionFrames[keyCount] = motionFrames[i];
				keyCount++;
			}
			if(keyCount >= keyFramelist.length) break;
		}
		return result;
	}

	/**
	 * keyFrame のフレームだけを取り出す
	 */
	public VmdData compress(){
		// The result is sized by getKeyFrameNumber, so no slot stays null and the loop can stop
		// once it is full; frames are shared, not copied.
		VmdData result = new VmdData();
		result.motionFrames = new KeyFrame[getKeyFrameNumber()];
		int keyCount = 0;
		for(int i=0;i<motionFrames.length;i++){
			if(motionFrames[i].keyFrame){
				result.motionFrames[keyCount] = motionFrames[i];
				keyCount++;
			}
			if(keyCount >= result.motionFrames.length) break;
		}
		return result;
	}

	//各種検査
	/**
	 * 全モーションフレームのフレーム番号を昇順に並べた配列を返す
	 */
	public int[] getKeyFrameList(){
		// Returns the frame number of every motion frame, duplicates included, sorted ascending; a
		// null or empty table gives an empty array.
		Vector data = new Vector();

		if(motionFrames != null &&  motionFrames.length > 0){
			for(int i=0;i<motionFrames.length;i++){
				data.addElement(new Integer(motionFrames[i].frame));
			}
		}
		int out[] = new int[data.size()];
		for(int i=0;i<out.length;i++){
			out[i] = ((Integer)data.elementAt(i)).intValue();
		}
		int temp;
		for(int i=0;i<out.length-1;i++){
			for(int j=0;j<out.length-1-i;j++){
				if(out[j] > out[j+1]){
					temp = out[j];
					out[j] = out[j+1];
					out[j+1] = temp;
				}
			}
		}
		return out;
	}

	/**
	 * モーションに含まれる keyFrame の数を数える
	 */
	public int getKeyFrameNumber(){
		// compress() relies on this count to size its result exactly.
		int count = 0;
		for(int i=0;i<motionFrames.length;i++){
			if(motionFrames[i].keyFrame) count++;
		}
		return count;
	}

	/**
	 * モーションの最大フレームを取得
	 */
	public int getMaxFrameNumber(){
		int max = 0;
		if(motionFrames != null && motionFrames.length > 0){
			// Seeding with the first frame instead of 0 keeps the result right when every frame
			// number is negative; null or empty gives 0.
			max = motionFrames[0].frame;
			for(int i=0;i<motionFrames.length;i++){
				max = Math.max(max, motionFrames[i].frame);
			}
		}
		return max;
	}

	/**
	 * モーションの最少フレームを取得
	 */
	public int getMinFrameNumber(){
		int min = 0;
		if(motionFrames != null && motionFrames.length > 0){
			// Seeding with the first frame keeps the result right when every frame number is above
			// 0; null or empty gives 0.
			min = motionFrames[0].frame;
			for(int i=0;i<motionFrames.length;i++){
				min = Math.min(min, motionFrames[i].frame);
			}
		}
		return min;
	}

	// token で区切り、各要素を trim して返す
	private String[] split(String target, String token){
		// A null or empty target comes back as a one-element array holding it. Example: a , b,,c
		// split on a comma gives a, b, an empty string and c.
		if(target==null || target.equals("")){
			return new String[]{target};
		}
		if(token==null || token.equals("")){
			return new String[]{target};
		}

		Vector dest = new Vector();

		int begin=0, end=0;
		while(true){
			end=target.indexOf(token, begin);
			if(end!=-1){
				dest.addElement(target.substring(begin,end));
			}else{
				break;
			}
			begin = end + token.length();
		}
		// The text after the last token is always added, so k tokens give k + 1 elements, and a
		// trailing token yields a final empty one.
		dest.addElement(target.substring(begin,target.length()));

		String[] result = new String[dest.size()];

		for(int i=0; i<dest.size(); i++){
			result[i] = ((String)dest.elementAt(i)).trim();
		}

		dest.removeAllElements();
		dest = null;

		return result;
	}
}
