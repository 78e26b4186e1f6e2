/*
 * Detects voice activity in 16-bit audio blocks. Each detect call feeds a block to a WavSegmenter
 * and then, depending on the shared DetectState, scans for a speech start or end point, moving
 * writeOffset forward by the count the segmenter returns. The same call times out when speech
 * never begins and, with autoEnd, ends the session after long silence. getoutPartWav then hands
 * out the samples between readOffset and writeOffset in whole multiples of a block size. The wait
 * limits and the sensitivity are static, so every instance shares them.
 */
package com.evrovan.speech.utils;

import android.os.Build;
import android.text.TextUtils;

public class Detectwav {
	private int sampleRate;
	private int frameLength;
	private WavSegmenter wavSegmenter;
	
	private short[] audioBuffer;	
	private int writeOffset;
	private int readOffset;
		
	private boolean autoEnd;
	private boolean finished;// 不再录音标志 
			
	public DetectState state;
	/**
	 * Read on every detect call, in seconds, so the static setters also affect detectors that are
	 * already running.
	 */
	private static double maxEndWaitTime = 1.17;
	private static double maxBeginWaitTime = 3.0;
	/**
	 * Copied into the WavSegmenter at construction, so a change reaches only detectors built
	 * later; the constructor forces 55 on one device model.
	 */
	private static float dbSensitivity = 40.0F;
	private int frameCount;
	
	public  Detectwav(int bufferSeconds,
					  int sampleRate,
					  int energyEnergyRise,
					  int energyEnergyDrop,
					  int smoothEnergyInt,
					  int maxFrameSequence,
					  double voiceDb,
					  double shiftFrame,
					  double detectVadMeanThreshold,
					  double cutVadMaxThreshold,
					  double cutVadMeanThreshold,
					  double cutPowerMeanThreshold,
					  double vad0,
					  double endWaitSeconds,
					  int duration1,
					  int duration2,
					  int sampleBits,
					  boolean autoEnd){
		this.sampleRate = sampleRate;
		this.frameLength = smoothEnergyInt;
		this.autoEnd = autoEnd;
				
		state = new DetectState(this);
		if (TextUtils.equals(Build.MODEL, "Nexus 4")) {
            dbSensitivity = 55;
        }
		
		// The segmenter receives maxFrameSequence plus smoothEnergyInt, not maxFrameSequence
		// alone.
		wavSegmenter = new WavSegmenter(sampleRate,
				energyEnergyRise,
				energyEnergyDrop,
				smoothEnergyInt,
				maxFrameSequence + smoothEnergyInt,
				voiceDb,
				shiftFrame,
				detectVadMeanThreshold,
				cutVadMaxThreshold,
				cutVadMeanThreshold,
				cutPowerMeanThreshold,
				vad0,
				endWaitSeconds,
				duration1,
				duration2,
				this, 20, dbSensitivity);
		//录音缓存长度（short 个数） = 时长（秒） * 采样率 * 采样位数 / 8 / 2
		audioBuffer = new short[bufferSeconds * sampleRate / 8 * sampleBits >> 1];
		// Both offsets start at the beginning of the buffer, whose size is
		// (seconds*rate/8*bits)>>1 shorts, e.g. 30 s at 16000 Hz and 16 bits gives 960000>>1 =
		// 480000.
		writeOffset=0;
		readOffset=0; 
		finished = false;	
		frameCount = 0;
	}
	
	private void scanEndPoint()
	{
		writeOffset += wavSegmenter.scanEndPoint(audioBuffer, writeOffset);
		
	}

	private void scanSpeechStart() {
		writeOffset += wavSegmenter.scanSpeechStart(audioBuffer, writeOffset);
	}

    public static void setDBSensitivity(float db)
    {
        if(db < 0)
            return;
        else
            dbSensitivity = db;
    }
    /**
     * Values outside the allowed range (below 0, or above 30 s for begin and 10 s for end) are
     * ignored and the old limit is kept.
     */
    public static void setMaxBeginWaitTime(double maxBeginWaitSeconds)
    {
        if(maxBeginWaitSeconds < 0 || maxBeginWaitSeconds > 30D)
            return;
        else
            maxBeginWaitTime = maxBeginWaitSeconds;
    }
    public static void setMaxEndWaitTime(double maxEndWaitSeconds)
    {
        if(maxEndWaitSeconds < 0 || maxEndWaitSeconds > 10D)
            return;
        else
            maxEndWaitTime = maxEndWaitSeconds;
    }
		
	/**
	 * Once speech has started and is active, an end-point scan runs only when an end candidate is
	 * flagged, followed by a start scan. During silence the start scan continues until the silence
	 * reaches maxEndWaitTime; past that, autoEnd finishes the session and without it nothing is
	 * scanned.
	 */
	public DetectState detect(short[] block, int length) {
		++frameCount;
		wavSegmenter.feed(block, length, frameCount);

		if(state.speechStarted) {// 已发现语音起点

            if(state.speechActive){// 语音继续中

                if(state.endCandidate){//发现语音疑似终点
                    scanEndPoint(); //寻找语音终点
                }
                scanSpeechStart();

            } else {// 没有语音
                if(state.endWaitElapsed < maxEndWaitTime) {// 无音时间未到允许的上限

                    scanSpeechStart();//寻找语音起点

                } else if (autoEnd) {// 自动终止
                    finished = true;
                    state.endFlag = true;
                    scanSpeechStart();
                }
            }


		} else {// 未发现语音起点
            if(state.beginWaitElapsed < maxBeginWaitTime) {
                // Before speech begins, the wait grows by each block's duration: 320 samples at
                // 16000 Hz add 0.02 s, so the default 3 s limit is reached after about 150 blocks
                // and the next call sets timedOut.
                double duration = (length * 1.0) / sampleRate;
                state.beginWaitElapsed += duration;
            } else {//已超过最长等待开始说话时长
                finished = true;
                state.endFlag = true;
                state.timedOut = true;
            }
		}

		return state;
	}
			
	//返回待发送的语音数据，长度补齐为 allBlockSize 的整数倍
	public short[] getoutPartWav(int allBlockSize) {
		int blockCount;
			
		// Nothing is returned before speech starts or for a block size of zero or less.
		if(!state.speechStarted || allBlockSize<=0)//未发现起点
			return null;
			
		blockCount = writeOffset-readOffset;//未读取的采样数
		
		if(blockCount<0)
			return null;
		// While recording continues, only whole blocks go out and the rest waits: with 1500 unread
		// samples and a block size of 640, 1280 are sent and 220 kept. Once finished, every unread
		// sample goes out.
		if(!finished)
			blockCount-=(blockCount%allBlockSize);
			
		if(blockCount > 0) {
			// The read is clamped at the end of the buffer; readOffset is never wrapped here.
			if (readOffset + blockCount >= audioBuffer.length) {
				blockCount = audioBuffer.length - readOffset;
			}
			
			// The tail is zero-padded to a multiple of the block size: 1500 samples with 640 leave
			// 220 over, so 420 zeros make 1920.
			int partialSize = blockCount % allBlockSize;
			int paddedSize = blockCount;
			if (partialSize != 0)
			    paddedSize+=(allBlockSize - partialSize);

			short [] result=new short[paddedSize];
			int i;
			for(i=0;i<blockCount;i++)
				result[i]=audioBuffer[readOffset+i];
			for(;i<paddedSize;i++)
				result[i]=0;
			// Advances by the real sample count, not the padded size, so the padding is never
			// counted as consumed audio.
			readOffset+=blockCount;
			return result;
		}
		else
			return null;
	}
	
}
