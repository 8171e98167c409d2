/*
 * Collects incoming bytes in an array that starts at 8 KiB and doubles up to 5 MiB, and hands back
 * everything written since the last read. grow swaps in the larger array and a new ByteBuffer view
 * positioned at readPosition, which readBytes then drains.
 */
package com.miratra;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/*
 * 自动长度的buffer, 用于接收字节流
 */
public class GrowableBuffer
{
	int 		capacity = 1024 * 8;
	static int 	maxCapacity = 1024 * 1024 * 5;
	byte[] 		buffer = new byte[capacity];
	byte[] 		tempBuffer = new byte[1024];
	ByteBuffer 	byteBuffer = ByteBuffer.wrap(buffer);
	int 		readPosition = 0;
	int         writePosition = 0;
	public GrowableBuffer()
	{
		
	}
	
	public int write(byte buffer[], int len)
	{
		// A len of -1, a stream's end-of-data value, is returned unchanged and nothing is copied.
		if ( len == -1 )
		{
			return -1;
		}
		do
		{
			if ( capacity - writePosition >= len )
			{
				break;
			}
			if ( false == grow() )
			{
				// Returns 0 and writes nothing when len bytes cannot fit even at 5 MiB. For
				// example, 10000 bytes into an empty buffer grows it once, to 16384, and then fit.
				return 0;
			}
		}
		while(true);
		
		System.arraycopy(buffer, 0, this.buffer, writePosition, len);
		writePosition += len;
		
		return len;
	}
	
	boolean grow()
	{
		if ( capacity >= maxCapacity)
		{
			return false;
		}
		int newCapacity = capacity * 2;
		if ( newCapacity > maxCapacity )
		{
			newCapacity = maxCapacity;
		}
		byte[] newArray = new byte[newCapacity];
		System.arraycopy(this.buffer, 0, newArray, 0, this.capacity);
		
 		capacity = newCapacity;
		buffer = newArray;
		byteBuffer = ByteBuffer.wrap(buffer);
		((Buffer) byteBuffer).position(readPosition);
		return true;
	}
	
	// 从当前位置读到当前写的位置
	public byte[] readBytes()
	{
		int l = writePosition - readPosition;
		byte[] b = new byte[l];
		byteBuffer.get(b, 0, l);
		readPosition = byteBuffer.position();
		return b;
	}
}
