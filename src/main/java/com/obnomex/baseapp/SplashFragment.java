/*
 * Shows a splash screen: a grid of logos taken from a comma-separated string resource, plus a
 * progress bar. The adapter turns each entry into a drawable through the app instance, and a
 * ProgressRunnable is posted one second after each start. The fragment instance is retained across
 * configuration changes and reports back stack as disabled.
 */
package com.obnomex.baseapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.base.BaseFragment;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.Arrays;
import java.util.List;

public class SplashFragment extends BaseFragment
{
	public static class LogoAdapter extends RecyclerView.Adapter<LogoAdapter.LogoViewHolder>
	{
		private List<String> logos;

		private LayoutInflater inflater;

		public LogoAdapter(Context c) {
			inflater = LayoutInflater.from(c);
			// Each comma-separated entry becomes one grid cell; Arrays.asList gives a fixed-size
			// list.
			logos = Arrays.asList(c.getString(R.string.splash_icon_values).split(","));
		}

		@Override
		public int getItemCount()
		{
			// A null list yields zero items, so onBindViewHolder never runs.
			return logos == null ? 0 : logos.size();
		}
		
		@Override
		public void onBindViewHolder(LogoViewHolder arg0, int arg1)
		{
			if (logos != null)
				arg0.bindLogo(logos.get(arg1));
		}
		
		@Override
		public LogoViewHolder onCreateViewHolder(ViewGroup arg0, int arg1)
		{
			return new LogoViewHolder(inflater.inflate(R.layout.item_splash_logo, arg0, false));
		}

		public static class LogoViewHolder extends RecyclerView.ViewHolder
		{
			private ImageView logoImage;

			public LogoViewHolder(View itemView)
			{
				super(itemView);

				logoImage = itemView.findViewById(R.id.logo_image);
			}

			public void bindLogo(String logo)
			{
				logoImage.setImageDrawable(CloneApp.getInstance2().getLogoDrawable(logo));
			}
		}
	}

	private RecyclerView logosRecyclerView;
	private LogoAdapter logoAdapter;
	
	public static final String TAG = SplashFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the fragment instance is retained; its views are still rebuilt in onCreateView
		// after each configuration change.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2)
	{
		View v = arg0.inflate(R.layout.frag_splash_screen, arg1, false);
		logosRecyclerView = v.findViewById(R.id.splash_logos_recycler_view);
		// Column count comes from an integer resource, so it can differ by screen configuration.
		logosRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.splash_span_count)));
		logoAdapter = new LogoAdapter(getActivity());
		logosRecyclerView.setAdapter(logoAdapter);

		progressBar = v.findViewById(R.id.splash_progress);
		return v;
	}
	
	ProgressBar progressBar;
	@Override
	public String getFragmentTag()
	{
		return TAG;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// progressBar is assigned in onCreateView, which runs before onStart; 1 * 1000 ms gives a
		// one-second delay, and each restart posts another.
		progressBar.postDelayed(new ProgressRunnable(this), 1 * 1000);
	}
	
	@Override
	public boolean isBackStackEnabled()
	{
		return false;
	}
}
