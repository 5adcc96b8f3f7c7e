package com.dalvitix.dev18.hebrewaudiobible;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every section: it sets the section's layout inside the navigation drawer, the toolbar
 * and its title, and opens the sections that R.array.activity_000_classes lists.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * A section keeps one of these in a static field. check tells whether the section opens
	 * with the given transition style; "none" opens it without an animation.
	 */
	public static class ActivityState
	{
		private String transition;

		public boolean check(Activity activity, String transition)
		{
			this.transition = transition;
			return "none".equals(this.transition);
		}
	}

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private String[] drawerClasses;

	/** True when the section opens without a transition. */
	protected abstract boolean checkActivityState();

	/** The class names of the drawer's sections. */
	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	/** Sets the section's own layout through setContentView. */
	protected abstract void setContentLayout();

	/** The kind of section that analytics reports. */
	protected abstract String getActivityType();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (checkActivityState())
		{
			overridePendingTransition(0, 0);
		}
		setContentLayout();
		setActivityTitle(getActivityTitle());
		Analytics.logView(getActivityType());
	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(R.layout.activity_drawer);
		ViewGroup content = (ViewGroup) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(layoutResID, content, true);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();

		drawerClasses = getActivityClasses();
		String[] titles = new String[drawerClasses.length];
		for (int i = 0; i < drawerClasses.length; i++)
		{
			int id = getResources().getIdentifier(drawerClasses[i] + "_activity_title", "string", getPackageName());
			titles[i] = id != 0 ? getString(id) : drawerClasses[i];
		}
		ListView list = (ListView) findViewById(R.id.drawer_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				drawerLayout.closeDrawer(Gravity.START);
				openSection(drawerClasses[position]);
			}
		});
	}

	/**
	 * Opens a drawer entry: an activity is started, any other class is run through its
	 * runIntent(Context).
	 */
	protected void openSection(String className)
	{
		if (className.equals(getClass().getSimpleName()))
		{
			return;
		}
		try
		{
			Class<?> section = Class.forName(getPackageName() + "." + className);
			if (Activity.class.isAssignableFrom(section))
			{
				startActivity(new Intent(this, section));
			}
			else
			{
				section.getMethod("runIntent", android.content.Context.class).invoke(section.newInstance(), this);
			}
		}
		catch (Exception e)
		{
			Log.e("AndromoActivity", "Unable to open " + className, e);
		}
	}

	protected void setActivityTitle(int titleId)
	{
		setActivityTitle(getString(titleId));
	}

	private void setActivityTitle(String title)
	{
		setTitle(title);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(title);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// -1 keeps the controls' background and takes the toolbar theme's colors.
		applyColors(-1, -1);
	}

	/** Colors the section's own controls; -1 for either color means the theme's. */
	protected void applyColors(int controlsBackgroundColor, int controlsTextColor)
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		refreshAds();
	}

	/** Loads the section's ads again when it comes back to the front. */
	public void refreshAds()
	{
		AdManager.refresh();
	}

	/** Ends a section's onCreateOptionsMenu; the drawer's toggle is the only item every section shares. */
	protected boolean addCommonMenuItems(MenuInflater inflater, Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
		{
			drawerLayout.closeDrawer(Gravity.START);
			return;
		}
		super.onBackPressed();
	}
}
