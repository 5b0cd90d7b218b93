/*
 * Schedules deferred calls and runs them from a per-frame tick. The add methods queue a task with
 * a delay, and process(dt) counts every queued task down, fires each one once when its delay runs
 * out, then drops the fired ones. Three task kinds share the countdown in BaseTask: a Task holds
 * an object and a reflected Method resolved at add time, a SafeTask holds only a level name and
 * method name and resolves both through Hub.Levels when it fires, and an InlineTask runs a
 * Runnable. The kill methods remove pending tasks by owner, method name or argument count, and the
 * queue holds at most MAX_TASK_NUMBER tasks.
 */
package alrorio.crlengine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import alrorio.crystallight.Hub;

public class DelayedCaller 
{
	/**
	 * When the queue is full, each add method drops the oldest task (index 0) before appending, so
	 * a 31st add silently discards the first pending one.
	 */
	private static final int MAX_TASK_NUMBER = 30; //- maximum number of registered tasks at the same time
	
	private List<BaseTask> mTasks = null; //- delayed tasks list
	
	public boolean addInlineTask (Object owner, Runnable inline_method, float time_delay)
	{
		// A remaining time of exactly 0 marks a finished task: update() skips it without calling
		// and process() removes it. A zero delay is therefore bumped to a tiny positive value so
		// the task fires on the next process().
		if (time_delay == 0) 
		{
			time_delay = 0.0001F;
		}
		if (inline_method==null)
		{
			return false;
		}
		if (mTasks.size() >= MAX_TASK_NUMBER) 
		{
			mTasks.remove(0);
		}
		mTasks.add(new InlineTask(owner, inline_method, time_delay));
		
		return true;
	}
	
	/**
	 * Add task that calls the named method of the level registered in Hub.Levels
	 * under the name 'obj'. The level is looked up when the task fires.
	 */
	public boolean addSafeTask (String obj, String method, float time_delay, Object... args)
	{
		if (time_delay == 0) 
		{
			time_delay = 0.0001F;
		}
		if (mTasks.size() >= MAX_TASK_NUMBER) 
		{
			mTasks.remove(0);
		}
		mTasks.add(new SafeTask(obj, method, time_delay, args));
		
		return true;
	}
	
	/**
	 * Add task that calls the named method of the given object via reflection.
	 * Returns false if the method can't be found.
	 */
	public boolean addTask (Object obj, String method, float time_delay, Object... args)
	{
		Method m = null;
		Class<?> tt;
		Class<?>[] pp = null;
		// getDeclaredMethod matches parameter types exactly, so each argument's runtime class is
		// used, with boxed wrappers mapped to primitives: passing 5 yields int.class and matches
		// foo(int) but not foo(Integer) or foo(Object).
		if (args != null)
		{
			if (args.length > 0)
				pp = new Class<?>[args.length];
			for (int i=0; i<args.length; i++)
			{
				tt = args[i].getClass();
				if (tt==Integer.class)
					tt = Integer.TYPE;
				if (tt==Float.class)
					tt = Float.TYPE;
				if (tt==Boolean.class)
					tt = Boolean.TYPE;
				if (tt==Double.class)
					tt = Double.TYPE;
				if (tt==Short.class)
					tt = Short.TYPE;
				if (tt==Long.class)
					tt = Long.TYPE;
				if (tt==Long.class)
					tt = Long.TYPE;
				if (tt==Byte.class)
					tt = Byte.TYPE;
				if (tt==Character.class)
					tt = Character.TYPE;
				pp[i] = tt;
			}
		}
		
		try 
		{
			// Only methods declared directly in obj's class are found, not inherited ones; with no
			// arguments pp stays null, which getDeclaredMethod treats as an empty parameter list.
			m = obj.getClass().getDeclaredMethod(method, pp);
		    if (time_delay == 0) 
		    	time_delay = 0.0001F;
		} 
		catch (SecurityException e) 
		{
			System.out.println("Object "+obj +" - method ("+method+"): SecurityException");
			return false;
		} 
		catch (NoSuchMethodException e) 
		{
			System.out.println("Object "+obj +" has no such method ("+method+"@"+args.length+")");
			return false;
		}
		if (mTasks.size() >= MAX_TASK_NUMBER) 
		{
			mTasks.remove(0);
		}

		// The Method is resolved now, and the Task holds a reference to obj until it fires or is
		// killed.
		mTasks.add(new Task(obj, m, time_delay, args));
		
		return true;
	}
	
	/**
	 * Advance all tasks by dt, firing the due ones, and remove the finished ones.
	 */
	public void process (float dt)
	{
		if (mTasks.size() == 0) 
		{
			return;
		}
		
		//- update everything
		for (int i=0; i<mTasks.size(); i++)
		{
			// The size is re-read on every pass, so a task added by a callback during this loop is
			// also advanced by dt in the same call.
			mTasks.get(i).update(dt);
		}
		
		//- maintain the list
		boolean _flag;
		// The scan restarts after each removal, so every task whose time reached 0 in the update
		// pass is dropped; with at most 30 tasks the repeated scans stay small.
		do {
			_flag = true;
			for (int i=0; i<mTasks.size(); i++)
			{
				if (mTasks.get(i).time_remaining == 0.0F)
				{
					mTasks.remove(mTasks.get(i));
					_flag = false;
					break;
				}
			}

		} while (_flag==false);
	}
	
	public void killAllObjectTasks(Object obj)
	{
		// A String argument names a level in Hub.Levels; when no such level exists the method
		// returns before removing anything, including SafeTasks registered under that name.
		Object _toKill = obj;
		if (obj instanceof String)
		{
			_toKill = null;
			_toKill = Hub.Levels.get((String)obj);
		}
		
		if (_toKill==null)
			return;
		
		boolean _flag = false;
		
		do {
			_flag = true;
			for (int i=0; i<mTasks.size(); i++)
			{
				// Task entries match by identity against the resolved object, SafeTask entries
				// match by equal level name only when a name was passed, and InlineTask entries
				// match by identity of their owner against the argument as given.
				if (mTasks.get(i) instanceof Task)
				{
					if (((Task) mTasks.get(i)).obj == _toKill)
					{
						mTasks.remove(mTasks.get(i));
						_flag = false;
						break;
					}
				}
				else if (mTasks.get(i) instanceof SafeTask)
				{
					if (obj instanceof String)
					{
						if (obj.equals(((SafeTask) mTasks.get(i)).obj))
						{
							mTasks.remove(mTasks.get(i));
							_flag = false;
							break;
						}
					}
				}
				else if (mTasks.get(i) instanceof InlineTask)
				{
					if (((InlineTask) mTasks.get(i)).owner == obj)
					{
						mTasks.remove(mTasks.get(i));
						_flag = false;
						break;
					}
				}
			}
		} while (_flag==false);
	}
	
	/**
	 * Uses the same owner matching as killAllObjectTasks, further limited to tasks whose method
	 * name equals method_name; InlineTasks carry no method name and are never removed here.
	 */
	public void killAllMethodTasks(Object obj, String method_name) 
	{
		Object _toKill = obj;
		if (obj instanceof String)
		{
			_toKill = null;
			_toKill = Hub.Levels.get((String)obj);
		}

		if (_toKill==null)
			return;
		
		boolean _flag = false;
		
		do {
			_flag = true;
			for (int i=0; i<mTasks.size(); i++)
			{
				if (mTasks.get(i) instanceof Task)
				{
					if (((Task) mTasks.get(i)).obj == _toKill && ((Task) mTasks.get(i)).method.getName().equals(method_name))
					{
						mTasks.remove(mTasks.get(i));
						_flag = false;
						break;
					}
				}
				else if (mTasks.get(i) instanceof SafeTask)
				{
					if (obj instanceof String)
					{
						if (obj.equals(((SafeTask) mTasks.get(i)).obj)
								&& ((SafeTask) mTasks.get(i)).method.equals(method_name))
						{
							mTasks.remove(mTasks.get(i));
							_flag = false;
							break;
						}
					}
				}
			}
		} while (_flag==false);
	}
	
	/**
	 * Narrows the two-argument overload by argument count, so overloads such as move(int) and
	 * move(int,int) can be cancelled separately.
	 */
	public void killAllMethodTasks(Object obj, String method_name, int parameters_number) 
	{
		Object _toKill = obj;
		if (obj instanceof String)
		{
			_toKill = null;
			_toKill = Hub.Levels.get((String)obj);
		}

		if (_toKill==null)
			return;
		
		boolean _flag = false;
		
		do {
			_flag = true;
			for (int i=0; i<mTasks.size(); i++)
			{
				if (mTasks.get(i) instanceof Task)
				{
					if (((Task) mTasks.get(i)).obj == _toKill && ((Task) mTasks.get(i)).method.getName().equals(method_name))
					{
						// tasks without arguments keep args == null
						if ((((Task) mTasks.get(i)).args == null ? 0 : ((Task) mTasks.get(i)).args.length) == parameters_number)
						{
							mTasks.remove(mTasks.get(i));
							_flag = false;
							break;
						}
					}
				}
				else if (mTasks.get(i) instanceof SafeTask)
				{
					if (obj instanceof String)
					{
						if (obj.equals(((SafeTask) mTasks.get(i)).obj)
								&& ((SafeTask) mTasks.get(i)).method.equals(method_name))
						{
							if ((((SafeTask) mTasks.get(i)).args == null ? 0 : ((SafeTask) mTasks.get(i)).args.length) == parameters_number)
							{
								mTasks.remove(mTasks.get(i));
								_flag = false;
								break;
							}
						}
					}
				}
			}
		} while (_flag==false);
	}
	
	/**
	 * Drops every pending task without firing it.
	 */
	public void killAll ()
	{
		mTasks.clear();
	}
	
	public DelayedCaller() 
	{
		mTasks = new LinkedList<BaseTask>();
	}
	
	/**
	 * Single task representation
	 */
	//######################################################
	//######################################################
	//######################################################
	private abstract class BaseTask
	{
		/**
		 * Defaults to a small positive value because 0 means already fired; an InlineTask built
		 * without an owner keeps this default, runs an empty call() on the next tick and is then
		 * removed.
		 */
		public float time_remaining = 0.0001F;
		
		public abstract void call ();
		
		/**
		 * Counts down by dt and fires once. For example, a 0.5 delay with dt 0.2 goes 0.3, 0.1,
		 * then -0.1, which is clamped to 0 before call(), so the task fires on the third tick and
		 * is skipped afterwards. Returns true only on the tick it fires.
		 */
		public boolean update (float dt)
		{
			if (time_remaining == 0) 
			{
				return false;
			}
			time_remaining -= dt;
			if (time_remaining <= 0) 
			{
				time_remaining = 0;
				call();
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	//######################################################
	private class Task extends BaseTask
	{
		public Object[] args = null;
		public Object obj = null;
		public Method method = null;
		
		public Task(Object obj, Method method, float time_remaining, Object...args ) 
		{
			// Arguments are copied into a new array, so later writes to the caller's varargs array
			// don't change the call; with no arguments args stays null, which invoke accepts for a
			// method without parameters.
			if (args.length>0)
			{
				this.args = new Object[args.length];
				System.arraycopy(args, 0, this.args, 0, args.length);
			}
			this.method = method;
			this.obj = obj;
			this.time_remaining = time_remaining;
		}
		
		@Override
		public void call() 
		{
	    	try 
	    	{
				// Exceptions from the invoked method arrive wrapped in InvocationTargetException;
				// all three failures are logged and swallowed, and the task still counts as fired.
				method.invoke(obj, args);
			} 
	    	catch (IllegalArgumentException e) 
	    	{
				System.out.println("Object "+obj +" - method ("+method+"): IllegalArgumentException");
				e.printStackTrace();
			} 
	    	catch (IllegalAccessException e) 
	    	{
				System.out.println("Object "+obj +" - method ("+method+"): IllegalAccessException");
				e.printStackTrace();
			} 
	    	catch (InvocationTargetException e) 
	    	{
				System.out.println("Object "+obj +" - method ("+method+"): InvocationTargetException");
				e.printStackTrace();
			}
		}
	}
	//######################################################
	private class SafeTask extends BaseTask
	{
		public Object[] args = null;
		public String obj = null;
		public String method = null;
		
		public SafeTask(String obj, String method, float time_remaining, Object...args ) 
		{
			if (args.length > 0)
			{
				this.args = new Object[args.length];
				System.arraycopy(args, 0, this.args, 0, args.length);
			}
			
			this.method = method;
			this.obj = obj;
			this.time_remaining = time_remaining;
		}
		
		@Override
		public void call() 
		{
			// The level is looked up only now, so a level removed after scheduling just logs and
			// skips the call.
			BaseGameLevel _toCall = Hub.Levels.get(obj);
			if (_toCall == null)
			{
				System.out.println("Object "+obj +"=null - method ("+method+"): no such object in LevelManager");
				return;
			}
			
			Method m = null;
			Class<?> tt;
			Class<?>[] pp = null;
			// Builds the same exact-type signature as addTask and resolves the method anew on each
			// firing against the level's own class.
			if (args != null)
			{
				if (args.length > 0)
					pp = new Class<?>[args.length];
				for (int i=0; i<args.length; i++)
				{
					tt = args[i].getClass();
					if (tt==Integer.class)
						tt = Integer.TYPE;
					if (tt==Float.class)
						tt = Float.TYPE;
					if (tt==Boolean.class)
						tt = Boolean.TYPE;
					if (tt==Double.class)
						tt = Double.TYPE;
					if (tt==Short.class)
						tt = Short.TYPE;
					if (tt==Long.class)
						tt = Long.TYPE;
					if (tt==Long.class)
						tt = Long.TYPE;
					if (tt==Byte.class)
						tt = Byte.TYPE;
					if (tt==Character.class)
						tt = Character.TYPE;
					pp[i] = tt;
				}
			}
			try 
			{
				m = _toCall.getClass().getDeclaredMethod(method, pp);
			} 
			catch (SecurityException e) 
			{
				System.out.println("Object "+_toCall +" - method ("+method+"): SecurityException");
				return;
			} 
			catch (NoSuchMethodException e) 
			{
				System.out.println("Object "+_toCall +" has no such method ("+method+"@"+(args == null ? 0 : args.length)+")");
				return;
			} catch (Exception e) {
				System.out.println("Object "+_toCall +" ("+method+"@"+(args == null ? 0 : args.length)+") Exception: "+e.getMessage());
				return;
			}
	    	
			try 
	    	{
				m.invoke(_toCall, args);
			} 
	    	catch (IllegalArgumentException e) 
	    	{
				System.out.println("Object "+_toCall +" - method ("+m+"): IllegalArgumentException");
				e.printStackTrace();
			} 
	    	catch (IllegalAccessException e) 
	    	{
				System.out.println("Object "+_toCall +" - method ("+m+"): IllegalAccessException");
				e.printStackTrace();
			} 
	    	catch (InvocationTargetException e) 
	    	{
				System.out.println("Object "+_toCall +" - method ("+m+"): InvocationTargetException");
				e.printStackTrace();
			}
		}
	}
	//######################################################
	private class InlineTask extends BaseTask
	{
		public Runnable inline_method = null;
		public Object owner = null;
		
		public InlineTask(Object owner ,Runnable inlineRunnable, float time_delay)
		{
			if (inlineRunnable != null && owner != null)
			{
				this.owner = owner;
				time_remaining = time_delay;
				inline_method = inlineRunnable;
			}
		}
		
		@Override
		public void call() 
		{
			// Clearing the runnable after it runs makes a repeated call() a no-op.
			if (inline_method != null) 
			{
				inline_method.run();
				inline_method = null;
			}
		}
	}
	//######################################################
	//######################################################
	//######################################################
}
