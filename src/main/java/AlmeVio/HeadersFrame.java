package AlmeVio;

import java.util.Vector;

class HeadersFrame extends Frame {
	private static final String [] hopByHopHeaders = {"connection","keep-alive","proxy-connection","transfer-encoding","upgrade"}; 
	private boolean endStream = true;
	private int padLength = 0;
	private int weight = 0;
	private int streamDependency = 0;
	private Vector headers = new Vector();
	private Http2Connection connection = null;
	
	public void setEndStream(boolean endStream) {
		this.endStream = endStream;
	}
	
	public Vector getHeaders() {
		return this.headers;
	}
	
	public boolean isEndStream() {
		return ( getFlags() & 1 ) == 1;
	}
	
	public boolean isEndHeaders() {	
		return ( getFlags() & 4 ) == 4;
	}
	
	public boolean isPriority() {		
		return ( getFlags() & 0x20 ) == 0x20;
	}
	
	public void setEndStreamFlag() {
		setFlags( getFlags() | 0x1 );
	}
	
	public void setEndHeadersFlag() {
		setFlags( getFlags() | 0x4 );
	}	
	
	public HeadersFrame(Http2Connection connection) {
		this.connection = connection;
	}
	
	
	public static boolean isHopByHopHeader(String name, String value) {
		for(int i=0;i< hopByHopHeaders.length; i++) {
			if( name.equalsIgnoreCase(hopByHopHeaders[i]) )
				return true;
			else if( name.equalsIgnoreCase("te") &&	!value.equalsIgnoreCase("trailers") )
				return true;			
		}
		return false;
	}
	
	@Override
	public byte[] encode() {		
		ByteBuf buf = new ByteBuf();
		
		//If the PADDED flag is set (0x8), then field contents Pad Length 
		//contained the length of the Padding field in octets
		if(padLength > 0) {
			buf.writeUnsignedByte(padLength);
			setFlags(getFlags() | 0x8);
		}
		
		//If the PRIORITY flag (0x20) is set, then fields Exclusive Flag,
		//Stream Dependency and Weight indicates the priority of the stream.
		if(isPriority()) {
			buf.writeInt(streamDependency);
			buf.writeUnsignedByte(weight);
		}
		
		buf.writeBytes(encodeHeaders(endStream, connection.headers, connection.getSession().getEncoderTable() , 
				connection.getSession().getConnectionHeader()));
		
		//The length of the Padding field is determined by the number of 
		//octets of padding added to the end of HTTP/2 frame data contents 
		if(padLength > 0) {
			buf.writeBytes(new byte[padLength]);
		}
		
		setType(0x1);
		setPayload(buf.toByteArray());
		return super.encode();
	}
	
	@Override
	public void decode(byte[] data) {		
		super.decode(data);
		ByteBuf buf = new ByteBuf(getPayload());
		
		//If the PADDED flag is set (0x8), then field contents Pad Length 
		//contained the length of the Padding field in octets
		if( (getFlags() & 0x8) == 0x8 ) {
			padLength = buf.readByte() & 0xFF;
			
			//Padding that occupies more octets than the remaining length 
			//of the HTTP frame data contents MUST be treated as a 
			//PROTOCOL_ERROR
			if( padLength >= getLength()) {
				throw new DecodeException(1,
						"PROTOCOL_ERROR: Received HeadersFrame has padLength " +
								"greater than dataLength");
			}			
		}
		
		//Fields Exclusive Flag, Stream Dependency and Weight indicates the
		//priority of the stream.
		if( isPriority() ) {
			streamDependency = buf.readInt();
			weight = buf.readByte() & 0xFF;
		}
		
		byte[] headerBlock = buf.readRemaining();
		headers = decodeHeaders(headerBlock, 0, 
				headerBlock.length-padLength, connection);
	}
	
	public static byte[] encodeInteger(int value, int prefixBits) {
		ByteSink sink = new ByteSink();
		int prefixLimit = (1 << prefixBits) - 1; 
		
		if( value < prefixLimit ) {
			sink.write((byte) (value&0xFF));
		} else {
			sink.write((byte) (prefixLimit&0xFF));				
			int size = value - prefixLimit;		
			//continuation encoding to all bits
			while( size >= 0x0080) {
				int temp = (size % 0x0080) + 0x0080;
				sink.write((byte) (temp&0xFF));
				size = size / 0x0080;
			}
			sink.write((byte) (size&0xFF));
		}		
		return sink.toByteArray();
	}
	
	/*Decodes an integer with an n-bit prefix*/
	public static int decodeInteger(ByteBuf buf, int prefixBits){ 		
		int prefixLimit = (1 << prefixBits) - 1;
		int value = ((buf.readByte() & 0xFF) & prefixLimit);	
		
		//If the value with prefix can represent, it will return
		if(value < prefixLimit) {
			return value;
		} else {
			int power = 0;
			int b = 0;
			long result = value;
			do {
				if(power > 28) {
					throw new DecodeException(9,
							"COMPRESSION_ERROR: Received header block contains " +
									"an integer exceeding the maximum size");
				}
				b = buf.readByte() & 0xFF;
				result += ((long) (b & 0x7F)) << power;
				if(result > Integer.MAX_VALUE) {
					throw new DecodeException(9,
							"COMPRESSION_ERROR: Received header block contains " +
									"an integer exceeding the maximum size");
				}
				power += 7;
			} while((b & 0x80) == 0x80);
			value = (int) result;
		}
		return value;
	}
	
	/*Encodes array of header fields as per specification*/
	public static byte[] encodeHeaders(boolean huffman, Vector vector, 
			HeaderTable table, String connectionHeader) {
			
		String headerName = "";
		String headerValue = "";
		int index = -1;
		
		//set for headers listed in the connection header; these are not
		//added to the header table
		boolean neverIndex = false;
		
		String[] headersToRemoved = new String[0];	
		if(connectionHeader.length() > 0)
			headersToRemoved = ByteUtil.split(connectionHeader,
					",", true);
		
		ByteBuf buf = new ByteBuf();
		
		for(int i=0;i< vector.size();i++) {
			index = -1;
			neverIndex = false;
			
			headerName = ((HeaderField) vector.get(i)).getName().toLowerCase();
			headerValue = ((HeaderField) vector.get(i)).getValue();
			
			//checks whether header is listed in the connection header
			for(int j=0; j<headersToRemoved.length; j++) {				
				if(headerName.equalsIgnoreCase(headersToRemoved[j])) {
					neverIndex = true;
					break;
				}					
			}
			
			//writes index of header field, if name and value already present 
			//in header table
			index = table.indexOf(new HeaderField(headerName, headerValue));
			if(index != -1) {
				//sets first bit, as the remaining 7 bits stores the index number
				byte[] array = encodeInteger(index, 7);				
				array[0] = (byte) (0x80 | array[0]);				
				buf.writeBytes(array);
			} else {				
				//writes index of associated header name field, if it already
				//present in header table
				index = table.indexOfName(headerName);
				if(index != -1) {
					byte[] array = null;
					if(neverIndex) {
						//the 4 prefix bits sets as 0000
						//the last 4 bits stores the index number
						array = encodeInteger(index, 4);
						array[0] = (byte) (0x0F & array[0]);
					} else {
						//literal with incremental indexing
						//the 2 prefix bits sets as 01
						//the last 6 bits stores the index number
						array = encodeInteger(index, 6);
						array[0] = (byte) (0x40 | array[0]);
					}
					buf.writeBytes(array);
				} else {
					if(neverIndex) {
						//sets prefix bits as 00000000
						buf.writeByte((byte) 0x00);
					} else {
						//sets prefix bits as 01000000 because, indexing done 
						//over the literal header name and value
						buf.writeByte((byte) 0x40);
					}
					
					//writes header name
					if(huffman) {
						byte[] encodedName = HuffmanCodec.encode(headerName);
						int length = encodedName.length;
						
						byte[] array = encodeInteger(length, 7);
						array[0] = (byte)(0x80 | array[0]);
						buf.writeBytes(array);
						buf.write(encodedName, 0, length);
					} else {
						buf.writeBytes(encodeInteger(headerName.length(), 7));
						buf.writeBytes(ByteUtil.stringToBytes(headerName));
					}
				}
				
				//writes header value
				if(huffman) {
					byte[] encodedValue = HuffmanCodec.encode(headerValue);
					int length = encodedValue.length;
					
					byte[] array = encodeInteger(length, 7);
					array[0] = (byte)(0x80 | array[0]);
					buf.writeBytes(array);
					buf.write(encodedValue, 0, length);
				} else {
					buf.writeBytes(encodeInteger(headerValue.length(), 7));
					buf.writeBytes(ByteUtil.stringToBytes(headerValue));
				}
				
				if(!neverIndex) {
					table.add(headerName, headerValue);
					table.setMaxSize(4096);
				}
			}
		}
		return buf.toByteArray();
	}
	

	private static String decodeString(ByteBuf buf) {
		byte b = buf.byteAt(buf.getPosition());
		boolean isHuffamn = false;
				
		//If first bit set, then huffman encoding used for encoding field value
		if( (b & 0x80) == 0x80) {
			isHuffamn = true;
		}
		
		int size = decodeInteger(buf, 7);
		if(isHuffamn) {
			return HuffmanCodec.decode(buf.readBytes(size));
		}
		else {
			return ByteUtil.bytesToString(buf.readBytes(size));
		}
	}
	
	/*Decodes array of header fields from the bytes as per specification,
	 * using the header table of the given Http2Connection*/
	public static Vector decodeHeaders(byte[] data, int pos, 
			int dstPos, Http2Connection connection) {
		int index = 0;
		String headerName = "";
		String headerValue = "";
		HeaderTable table = connection.getSession().getDecoderTable();
		Vector headers = new Vector();
		ByteBuf buf = new ByteBuf(data);
		
		while((buf.getPosition() + pos) < dstPos) {
			headerName = "";
			headerValue = "";
			byte b = buf.byteAt(buf.getPosition());
			
			//picking name and value from header table, if flag highest bit is set
			if( (b & 0x80) == 0x80 ) {
				index = decodeInteger(buf, 7);
				headerName = table.get(index).getName();
				headerValue = table.get(index).getValue();
			} 
			
			//literal with incremental indexing 
			//if second highest bit is 1
			else if( (b & 0x40) == 0x40 ) {
				if(b != 0x40) {
					index = decodeInteger(buf,6);
					headerName = table.get(index).getName();
				} else {
					buf.readByte();
					headerName = decodeString(buf);
				}
				headerValue = decodeString(buf);	
				table.add(headerName, headerValue);
				table.setMaxSize(connection.getSession().getHeaderTableSize());
			} 
			
			//literal never indexed field 0001xxxx
			else if( (b & 0xF0) == 0x10 ) {
				if(b != 0x10) {
					index = decodeInteger(buf,4);
					headerName = table.get(index).getName();	
				} else {
					buf.readByte();
					headerName = decodeString(buf);
				}
				headerValue = decodeString(buf);	
			} 
			
			//literal without indexing field 0000xxxx
			else if( (b & 0x0F) == b ) {
				if(b != 0x00) {
					index = decodeInteger(buf,4);
					headerName = table.get(index).getName();	
				} else {
					buf.readByte();
					headerName = decodeString(buf);
				}
				headerValue = decodeString(buf);	
			} 
			
			//size update
			else if( (b & 0x20) == 0x20 ) {
				index = decodeInteger(buf, 5);
				connection.getSession().setHeaderTableSize(index);
				table.setMaxSize(index);				
				connection.getSession().log("HTTP/2 Headers frame received. " +
						"SETTINGS_HEADER_TABLE_SIZE : " + index + ".","Info");
				continue;
			}			
			headers.add(new HeaderField(headerName, headerValue));			
		}			
		return headers;
	}
}
