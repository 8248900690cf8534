/*
 * Prints a sample session to standard output: log in, list the user's fields, read the app
 * friends, post a message, log out. Each step goes through run, which fires one action, idles the
 * main looper so posted callbacks complete, then prints the events and the last error.
 */
package Extensions;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import android.content.pm.Signature;
import android.os.Looper;
import com.sylelix.diamondsgrabs.Main;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: does the engine's part under Robolectric. It launches Main, creates a
 * CRunFacebookX on property data and drives it by action and expression numbers over the Facebook
 * stand-in's Graph (stubs/graph.json). Run it with: mvn test -Dtest=FacebookXExample
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookXExample
{
	private CRunFacebookX fb;

	@Test
	public void run()
	{
		// Sends Robolectric's log lines, including the AppEventsLogger calls, to standard output
		// with the rest.
		ShadowLog.stream = System.out;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Android keeps the app's signing certificate; Robolectric's package manager has none.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures =
			new Signature[] { new Signature("3082010a0282010100c3d4e5f6") };
		// Property data: a 100 by 100 picture and this app id.
		fb = CExtension.create(new CRunFacebookX(), 100, 100, "1234567890123");
		System.out.println("App ID: " + fb.expression(CRunFacebookX.EXPAPPID).getString());
		// print rather than println, since the key hash text is expected to end with a newline
		// already.
		System.out.print("Key hash: " + fb.expression(CRunFacebookX.EXPGETKEYHASH).getString());

		run("Log in", CRunFacebookX.ACTDOLOGIN);
		String[] names = { "user id", "first name", "last name", "name", "link", "email", "website", "birthday", "gender", "location" };
		for (int i = 0; i < names.length; i++)
		{
			// Relies on the ten user expressions from EXPUSERID onward being numbered
			// consecutively, in the order of names.
			System.out.println("  " + names[i] + ": " + fb.expression(CRunFacebookX.EXPUSERID + i).getString());
		}
		System.out.println("  timezone: " + fb.expression(CRunFacebookX.EXPUSERTIMEZONE).getDouble());

		run("Read app friends", CRunFacebookX.ACTREADAPPFRIENDS);
		int count = fb.expression(CRunFacebookX.EXPGETAPPFRIENDQTY).getInt();
		for (int i = 0; i < count; i++)
		{
			// Each indexed expression takes the friend's index, from 0 to count minus 1, as its
			// one parameter.
			String name = expression(CRunFacebookX.EXPGETAPPFRIENDNAME, new Expressions.CValue(i));
			System.out.println("  " + name + ": " + expression(CRunFacebookX.EXPGETAPPFRIENDID, new Expressions.CValue(i)));
		}

		run("Post message", CRunFacebookX.ACTPOSTMESSAGE, "Hello from the game", "", "", "", "", "");
		System.out.println("  me/feed: " + com.facebook.Request.graph().optJSONObject("me/feed"));
		run("Log out", CRunFacebookX.ACTDOLOGOUT);
	}

	private String expression(int num, Expressions.CValue param)
	{
		fb.ho.expParams.add(param);
		return fb.expression(num).getString();
	}

	private void run(String what, int action, Object... params)
	{
		fb.ho.events.clear();
		// Unlike the test's act, the printed list is read right away, before the next run clears
		// it.
		fb.action(action, new CActExtension(params));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(what + ": events " + fb.ho.events + ", last error \"" + fb.expression(CRunFacebookX.EXPLASTERROR).getString() + "\"");
	}
}
