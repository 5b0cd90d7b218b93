/*
 * Animates a value of up to four floats from its current state to a target over a set time, using
 * one of five easing rules, and mirrors the result into an optional caller-owned destination
 * array. A call to set(...) records the start V0, the target V1 and the lifetime, then each
 * update(dt) moves V between them and copies V into the destination. setValForced writes V
 * directly without touching the timers.
 */
package alrorio.crlengine;

public class DynValue 
{
	public static final int	IR_LINEAR = 0;
	public static final int	IR_SMOOTH = 1;
	public static final int	IR_SMOOTH_RAISE = 2;
	public static final int	IR_SMOOTH_FADE = 3;
	public static final int IR_SMOOTH_FEEDBACK = 4;
	
	//----------------------------------------------------
	private int m_rule = 0; // interpolation rule
	/**
	 * Written on every update and read by set() as the start value; its length must not exceed 4,
	 * since it is indexed into V.
	 */
	private float[]	m_destVal = null; // where to output
	private float 	m_lifeTime = 0.0F;
	private float 	m_remTime = 0.0F;
	//----------------------------------------------------
	public float[] V = new float[4]; // interpolation current value
	public float[] V0 = new float[4]; // interpolation initial value
	public float[] V1 = new float[4]; // interpolation final value
	//----------------------------------------------------
	private float[] mTmp	= new float[4];
	private float[] mDv		= new float[4];
	//----------------------------------------------------
	public DynValue ()
	{
	}
	
	public DynValue (float[] destinationValue)
	{
		assignDestVal(destinationValue);
	}

	public void assignDestVal(float[] destinationValue)
	{
		m_destVal = destinationValue;
	}
	
	public boolean isActive()
	{
		return m_remTime > 0;
	}
	
	public void set(float life, float a) 
	{
		mTmp[0] = a;
		set (life, mTmp, 1); 
	}
	
	public void set(float life, float a, float b) 
	{ 
		mTmp[0] = a;
		mTmp[1] = b;
		set (life, mTmp, 2); 
	}
	
	public void set(float life, float a, float b, float c) 
	{ 
		mTmp[0] = a;
		mTmp[1] = b;
		mTmp[2] = c;
		set (life, mTmp, 3); 
	}
	
	public void set(float life, float a, float b, float c, float d) 
	{ 
		mTmp[0] = a;
		mTmp[1] = b;
		mTmp[2] = c;
		mTmp[3] = d;
		set (life, mTmp, 4); 
	}
	
	public void set(float life, float[] end) 
	{
		if (end != null)
			System.arraycopy(end, 0, mTmp, 0, Math.min(end.length, mTmp.length));
		// Always passes all four slots, so components beyond end.length keep whatever an earlier
		// set() left in mTmp.
		set (life, mTmp, mTmp.length); 
	}
	
	/**
	 * A zero lifetime snaps V, V0 and V1 to the target at once. Otherwise the start comes from the
	 * destination array when one is assigned, so the animation continues from whatever that array
	 * holds. Only the first len target components are written, and the others keep their earlier
	 * V1.
	 */
	private void set(float life, float[] end, int len)
	{
		int i;

		m_lifeTime = life;
		m_remTime = m_lifeTime;

		if (m_lifeTime == 0) 
		{
			for (i = 0; i < len; i++)
				V[i] = end[i];
			for (i = 0; i < len; i++)
				V0[i] = end[i];
			for (i = 0; i < len; i++)
				V1[i] = end[i];

			if (m_destVal != null)
				for (i = 0; i < m_destVal.length; i++)
					m_destVal[i] = V[i];

			return;
		}
		if (m_destVal != null)
		{
			for (i = 0; i < m_destVal.length; i++)
				V0[i] = m_destVal[i];
		}
		else for (i = 0; i < V.length; i++)
			V0[i] = V[i];
		
		for (i = 0; i < len; i++)
			V1[i] = end[i];
	}
	
	public void setRule(int code) 
	{ 
		m_rule = code; 
	}
	
	public void setValForced(float[] val) 
	{
		int i;
		for (i = 0; i < val.length; i++)
			V[i] = val[i];
		if (m_destVal != null)
			for (i = 0; i < m_destVal.length; i++)
				m_destVal[i] = V[i];
	}
	
	public void update(float dt) 
	{	
		if (!isActive())
			return;

		if (m_remTime == 0)
		{
			if (m_rule != IR_SMOOTH_FEEDBACK)
			{
				if (m_destVal != null)
				{
					for (int i = 0; i < m_destVal.length; i++)
						V[i] = m_destVal[i];
				}
			}
			return;
		}

		m_remTime -= dt;

		if (m_remTime < 0) 
			m_remTime = 0;
		
		// t runs from 0 to 1 as time elapses: with life 2 and 1.5 remaining, t = 0.25, giving a =
		// 0.25 linear, about 0.146 smooth, 0.0625 raise, 0.4375 fade and 0.75 feedback. Feedback
		// peaks at t = 0.5 and returns to 0, ending back at V0.
		float t = 1.0F - m_remTime / m_lifeTime;
		float a = 0.0F;

		int i;
		for (i = 0; i < 4; i++)
			mDv[i] = V1[i] - V0[i];

		// An unrecognised rule leaves a at 0, holding V at V0.
		switch (m_rule) 
		{
			case IR_LINEAR: 
				a = t; 
				break;
			case IR_SMOOTH: 
				a = 0.5F - (float) Math.cos(Math.PI * t) * 0.5F; 
				break;
			case IR_SMOOTH_RAISE: 
				a = t * t; 
				break;
			case IR_SMOOTH_FADE: 
				a = t * (2 - t); 
				break;
			case IR_SMOOTH_FEEDBACK:
				a = 1F - ( 4 * (t - 0.5F) * (t - 0.5F));
				break;
		}

		for (i = 0; i < 4; i++)
			V[i] = V0[i] + mDv[i] * a;

		if (m_destVal != null)
			for (i = 0; i < m_destVal.length; i++)
				m_destVal[i] = V[i];
	}
}
