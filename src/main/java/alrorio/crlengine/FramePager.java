/*
 * Steps a frame index through a frame range at a fixed rate, driven by start() followed by
 * update(dt) each tick. Time accumulates in m_ft, and one frame is advanced per 1/fps elapsed,
 * moving forward, backward or back and forth (WIGWAG) between m_startFrame and m_endFrame. A play
 * count of 0 loops without end; otherwise playback stops at the range edge after that many passes,
 * and getFrameIndex() reports the frame to show.
 */
package alrorio.crlengine;

public class FramePager 
{
	private int		m_dir; // loop direction (1 = forward, -1 = backward)
	private int		m_frameIndex;
	private int		m_frameCount; // overall frame count
	private float	m_fps;
	private int		m_startFrame;
	private int		m_endFrame;
	private float	m_ft; // frame timer
	private int		m_playMode;
	/**
	 * Passes left, including the current one; 0 means loop forever.
	 */
	private int		m_playCount;
	private boolean	m_playing;
	//----------------------------------------------------

	public FramePager(int frameCount_) 
	{
		m_frameCount = frameCount_;
		m_fps = 25;
		m_startFrame = 0;
		m_endFrame = m_frameCount - 1;
		m_ft = frameCount_;
		m_playMode = EnFpPlayMode.NONE;
		m_playCount = 1;
		m_playing = false;
	}
	//----------------------------------------------------
	public int getEndFrame() 
	{ 
		return m_endFrame; 
	}
	
	public float getFps() 
	{ 
		return m_fps; 
	}
	
	public int getFrameCount() 
	{ 
		return m_frameCount; 
	}
	
	public int getFrameIndex() 
	{ 
		return m_frameIndex; 
	}
	
	public int getPlayMode() 
	{ 
		return m_playMode; 
	}
	
	public int getStartFrame() 
	{ 
		return m_startFrame; 
	}
	
	//----------------------------------------------------
	public boolean isStopped() 
	{ 
		return !m_playing; 
	}
	
	//----------------------------------------------------
	public void setFps(final float fps_) 
	{
		// An fps of 0 is accepted and makes the interval in update() infinite, so playback holds
		// on its frame.
		if (fps_ >= 0)
			m_fps = fps_;
	}
	
	public void setFrameIndex(final int frameIndex_) 
	{
		m_frameIndex = frameIndex_;
		if (m_frameIndex < m_startFrame) 
			m_frameIndex = m_startFrame;
		if (m_frameIndex > m_endFrame) 
			m_frameIndex = m_endFrame;
	}
	
	/**
	 * Swaps reversed bounds and caps both at the last frame; the current index is not re-clamped
	 * here, so setFrameIndex or start is needed to bring it into the new range.
	 */
	public void setStartEnd(int startFrame_, int endFrame_) 
	{
		int i;
		if (endFrame_ < startFrame_) {
			i = endFrame_;
			endFrame_ = startFrame_;
			startFrame_ = i;
		}
		m_startFrame = Math.min((m_frameCount - 1), startFrame_);
		m_endFrame = Math.min((m_frameCount - 1), endFrame_);
	}
	
	//----------------------------------------------------
	public void start(final int playMode_, final int playCount_) 
	{
		// With no frames, playback stops; a NONE mode only resets the frame timer and leaves the
		// current state as it was.
		if (m_frameCount == 0) 
		{
			stop();
			return;
		}
		m_ft = 0;
		if (playMode_ != EnFpPlayMode.NONE) 
		{
			if (playMode_ == EnFpPlayMode.FORWARD) 
			{
				m_frameIndex = m_startFrame;
				m_dir = 1;
			} 
			else if (playMode_ == EnFpPlayMode.FORWARD) 
			{
				m_frameIndex = m_startFrame;
				m_dir = 1;
			} 
			else 
			{
				// Every mode other than FORWARD begins at the end frame moving backward.
				m_frameIndex = m_endFrame;
				m_dir = -1;
			}
			m_playMode = playMode_;
			m_playCount = playCount_;
			m_playing = true;
		}
	}
	
	public void stop() 
	{
		m_playing = false;
	}
	//----------------------------------------------------
	public void update(float dt) 
	{
		int n;
		if (!m_playing) {
			return;
		}
		m_ft += dt;

		final float _ir =  1F / m_fps;
		int _curFrame = m_frameIndex;

		// Several frames can advance in one call: at 25 fps the interval is 0.04, so dt 0.1 steps
		// twice and leaves 0.02 for the next tick.
		while (m_ft > _ir) 
		{
			n = _curFrame + m_dir;
			if (m_playMode == EnFpPlayMode.FORWARD) 
			{
				if (n > m_endFrame) 
				{
					if (m_playCount == 0) 
					{
						m_frameIndex = m_startFrame;
					} 
					else 
					{
						// On the last pass the pager stops at the end frame: with range 0..2 and
						// count 2 the frames go 0,1,2,0,1,2 and stop on 2.
						if (m_playCount - 1 == 0) 
						{
							stop();
						} 
						else 
						{
							m_frameIndex = m_startFrame;
							m_playCount--;
						}
					}
				} 
				else 
				{
					m_frameIndex = n;
				}
			}
			if (m_playMode == EnFpPlayMode.BACKWARD) 
			{
				if (n < m_startFrame) 
				{
					if (m_playCount == 0) 
					{
						m_frameIndex = m_endFrame;
					} 
					else 
					{
						if (m_playCount - 1 == 0) 
						{
							stop();
						} 
						else 
						{
							m_frameIndex = m_endFrame;
							m_playCount--;
						}
					}
				} 
				else 
				{
					m_frameIndex = n;
				}
			}
			if (m_playMode == EnFpPlayMode.WIGWAG) 
			{
				if (n < m_startFrame) 
				{
					m_dir = 1;
					if (m_playCount == 0) 
					{
						// In endless WIGWAG the bounce off the start frame consumes one interval
						// and returns at once, leaving any further accumulated time for the next
						// update.
						m_frameIndex = Math.min(m_startFrame + 1, m_endFrame);
						m_ft -= _ir;
						return;
					} 
					else 
					{
						if (m_playCount - 1 == 0) 
						{
							stop();
						} 
						else 
						{
							m_frameIndex = Math.min(m_startFrame + 1, m_endFrame);
							m_playCount--;
						}
					}
				} 
				else if (n > m_endFrame) 
				{
					// Reaching the end reverses toward end-1 without using up a pass; passes are
					// counted only at the start-frame bounce.
					m_dir = -1;
					m_frameIndex = Math.max(m_startFrame, m_endFrame - 1);
				} 
				else 
				{
					m_frameIndex = n;
				}
			}
			m_ft -= _ir;
			_curFrame = m_frameIndex; // keep stepping from the frame now shown
		}
	}
	//----------------------------------------------------
	public static class EnFpPlayMode 
	{
		public static final int NONE = 0;
		public static final int FORWARD = 1;
		public static final int BACKWARD = 2;
		public static final int WIGWAG = 3;
	}
}
