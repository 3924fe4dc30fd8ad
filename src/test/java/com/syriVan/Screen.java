/*
 * Runs one screen of the app the way a device would, for tests that drive it through its views.
 * The constructor must come first: it creates and binds the two services, sends every
 * `*.example.org` request to a loopback server, and gives every media source a fixed duration.
 * `open` then starts the activity from its launcher entry. `await` keeps delivering recorded
 * service starts and idling the main looper until a condition holds. `row`, `rows`, `choose` and
 * `describe` lay out, read and press the list. The expected rows come from the same string arrays
 * the server answers from, and `episodes` is read by both, so a test changing it changes the
 * served feed and the expected rows together. `close` destroys the activity and every service
 * made, stops the server and puts back the old proxy selector.
 */
package com.syriVan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * A screen as a person starts it: from its launcher intent, with the services it starts or binds
 * run as Android runs them, and the example.org hosts of its track arrays served on loopback
 * through a proxy selector: a podcast feed for each feed entry, a status page for a stream, and a
 * small audio file for any other url.
 */
final class Screen implements AutoCloseable {
  final Application app = RuntimeEnvironment.getApplication();
  final String prefix;
  /** The bytes every audio url serves. */
  final byte[] audio = new byte[3000];
  /** How many episodes each served feed holds. */
  volatile int episodes = 2;
  /** Runs on the server's thread before each feed is served: a test may hold the reply there. */
  volatile Callable<?> beforeFeed = () -> null;
  /**
   * These stay the same instances for the whole screen: `runStartedServices` never replaces a
   * service that has a bind intent in `bindings`.
   */
  final AudioService audioService;
  final AudioCacheService cacheService;
  /**
   * Null until `open`; replaced by each `restart`.
   */
  Activity activity;
  private final Class<? extends Activity> type;
  private final LoopbackServer server;
  /**
   * The selector in force before this screen, put back by `close` so later tests reach the network
   * directly.
   */
  private final ProxySelector proxies = ProxySelector.getDefault();
  /**
   * The bind intents made in `bind`: a recorded start equal to one of them is a binding, and a
   * class named in one is never rebuilt after stopping itself.
   */
  private final List<Intent> bindings = new ArrayList<>();
  /**
   * The current controller for each service class name; a rebuilt service replaces its entry.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Every controller ever created here, rebuilt ones included, so `close` can destroy them all.
   */
  private final List<ServiceController<? extends Service>> made = new ArrayList<>();
  private ActivityController<? extends Activity> controller;

  Screen(Class<? extends Activity> _type, String _prefix) throws IOException {
    type = _type;
    prefix = _prefix;
    // The audio body is 3000 bytes of 7, so a downloaded copy can be compared byte for byte with
    // `audio`.
    Arrays.fill(audio, (byte) 7);
    server = new LoopbackServer().handle("/", this::reply);
    // One handler at the root answers every path, so every proxied url reaches `reply`.
    final URI address = URI.create(server.url("/"));
    // An HTTP proxy is sent the absolute url in the request line, so `reply` sees the whole track
    // url and can compare it with the files array as written.
    final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address.getHost(), address.getPort()));
    ProxySelector.setDefault(new ProxySelector() {
      @Override
      public List<Proxy> select(URI _uri) {
        // A uri with no host goes direct. Only hosts ending in `.example.org` are proxied, so a
        // bare `example.org` is not.
        return Collections.singletonList(_uri.getHost() != null && _uri.getHost().endsWith(".example.org") ? proxy : Proxy.NO_PROXY);
      }

      @Override
      public void connectFailed(URI _uri, SocketAddress _address, IOException _e) {
      }
    });
    // Every player source reports a duration of 60000 ms, so players of the served 3000-byte body
    // and of assets can prepare.
    ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    // A new process: no cache in memory yet.
    AudioCacheService.registerCache(AudioCacheMap.SHARED_CACHE, null);
    // The action must be the one the app's own bind intent carries, because `runStartedServices`
    // recognises bindings with `filterEquals`, which compares action and component.
    audioService = bind(AudioService.class, "com.syriVan.audio.action.START");
    cacheService = bind(AudioCacheService.class, null);
  }

  /** Creates the service, which a bind intent of the action connects to. */
  private <T extends Service> T bind(Class<T> _service, String _action) {
    // Each service is created and bound once, here. Its `onBind` binder is registered for the
    // intent, so any `bindService` with an equal intent gets the same instance.
    final ServiceController<T> service = Robolectric.buildService(_service).create();
    final Intent intent = new Intent(_action, null, app, _service);
    services.put(_service.getName(), service);
    made.add(service);
    bindings.add(intent);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, _service), service.get().onBind(intent));
    return service.get();
  }

  /**
   * A request whose full url is a `feed` entry of the files array gets a generated feed, after
   * `beforeFeed` runs. Any other path ending in `/7.html` gets the stream status page. Everything
   * else, including the episode urls the feed lists, gets `audio`.
   */
  private void reply(HttpExchange _exchange) throws IOException {
    final URI uri = _exchange.getRequestURI();
    final String[] files = array("files");
    final String[] types = array("types");

    for (int i = 0; i < files.length; i++) {
      if ("feed".equals(types[i]) && files[i].equals(uri.toString())) {
        try {
          // This blocks the server thread for as long as the callable runs. Anything it throws is
          // wrapped as an `IOException`, which fails that request.
          beforeFeed.call();
        } catch (Exception e) {
          throw new IOException(e);
        }

        LoopbackServer.reply(_exchange, "application/rss+xml", feed(uri).getBytes(StandardCharsets.UTF_8));
        return;
      }
    }

    if (uri.getPath().endsWith("/7.html")) {
      LoopbackServer.reply(_exchange, "text/html", "<html><body>3,1,10,100,2,128,Now Live</body></html>".getBytes(StandardCharsets.UTF_8));
    } else {
      LoopbackServer.reply(_exchange, "audio/mpeg", audio);
    }
  }

  private String feed(URI _feed) {
    final StringBuilder items = new StringBuilder();

    for (int i = 1; i <= episodes; i++) {
      items.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"").append(_feed.resolve("episode-" + i + ".mp3"))
          .append("\" type=\"audio/mpeg\"/></item>");
    }

    return "<rss version=\"2.0\"><channel><title>Feed</title>" + items + "</channel></rss>";
  }

  /** The screen's track array of that name: files, titles, descriptions or types. */
  String[] array(String _name) {
    // Looks up the array named `<prefix>_track_<name>`. An unknown name gives identifier 0, and
    // `getStringArray` then throws `Resources.NotFoundException`.
    return app.getResources().getStringArray(app.getResources().getIdentifier(prefix + "_track_" + _name, "array", app.getPackageName()));
  }

  /** The titles of the tracks the arrays make, each feed entry giving its episodes. */
  List<String> tracks() {
    final List<String> tracks = new ArrayList<>();
    final String[] files = array("files");
    final String[] titles = array("titles");
    final String[] types = array("types");

    // A feed entry expands to `episodes` rows titled "Episode n"; any other entry gives one row,
    // its title or, when the title is empty, its url. Files `[a, feed, b]` with 2 episodes give
    // `[title of a, Episode 1, Episode 2, title of b]`.
    for (int i = 0; i < files.length; i++) {
      if ("feed".equals(types[i])) {
        for (int e = 1; e <= episodes; e++) {
          tracks.add("Episode " + e);
        }
      } else {
        tracks.add(titles[i].isEmpty() ? files[i] : titles[i]);
      }
    }

    return tracks;
  }

  /** The index in the arrays of the first track of the type. */
  int index(String _type) {
    // The assertion makes a test fail here, with the prefix named, when the screen has no track of
    // the type.
    final int index = Arrays.asList(array("types")).indexOf(_type);
    assertTrue(prefix + " has no " + _type + " track", index >= 0);
    return index;
  }

  /** The row of the first track of the type. */
  int position(String _type) {
    final int index = index(_type);
    final List<String> types = Arrays.asList(array("types")).subList(0, index);
    // Each feed entry before the index adds `episodes - 1` extra rows. Types `[asset, feed,
    // stream]` with 3 episodes put "stream" at 2 + 2 × 1 = row 4.
    return index + (episodes - 1) * Collections.frequency(types, "feed");
  }

  /** Starts the screen from its launcher intent and waits until its list shows the tracks. */
  Activity open() {
    final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    controller = null;

    // If several launcher activities share the class name, the last one wins. `setup` takes the
    // activity through create, start and resume to visible.
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
      if (info.activityInfo.name.equals(type.getName())) {
        controller = Robolectric.buildActivity(type, launcher.setClassName(app, info.activityInfo.name)).setup();
      }
    }

    assertNotNull(type.getName() + " has no launcher intent", controller);
    activity = controller.get();
    // The list may fill after `setup` returns, so this waits until the rows match the titles the
    // arrays give.
    await(() -> rows().equals(tracks()));
    return activity;
  }

  /** Leaves the screen and starts it again, in the same process. */
  Activity restart() {
    // Only the activity is rebuilt. The services, server, proxy and cache stay as they are, which
    // is what a restart in the same process means here.
    destroy();
    return open();
  }

  void destroy() {
    controller.pause().stop().destroy();
  }

  /** Runs the services and the main looper until _done holds, ten seconds at most. */
  void await(BooleanSupplier _done) {
    // Each round delivers pending service starts before idling the looper, so work those starts
    // post runs before `_done` is checked.
    Broadcasts.until(() -> {
      runStartedServices();
      Broadcasts.idle();
      return _done.getAsBoolean();
    }, () -> "timed out on " + prefix + ", which shows:\n" + describe());
  }

  /**
   * Hands each service start that Robolectric recorded to its service: a bound one lives on, any other
   * is made anew once it has stopped itself, as Android does.
   */
  @SuppressWarnings("unchecked")
  private void runStartedServices() {
    // Drains every start recorded since the last round. All are delivered with start id 1.
    for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
      final Intent start = intent;
      final String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);

      // Robolectric records bindings among the starts.
      if (bindings.stream().anyMatch(binding -> binding.filterEquals(start))) {
        continue;
      }

      // A service is rebuilt only when none is known for its class, or when it stopped itself and
      // no bind intent names it. A rebuilt service is created but never bound.
      if (service == null || shadowOf(service.get()).isStoppedBySelf() && bindings.stream().noneMatch(binding -> binding.getComponent().getClassName().equals(name))) {
        try {
          service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        } catch (ClassNotFoundException e) {
          throw new AssertionError(e);
        }

        services.put(name, service);
        made.add(service);
      }

      service.get().onStartCommand(intent, 0, 1);
    }
  }

  RecyclerView list() {
    return activity.findViewById(R.id.recycler);
  }

  /** The row at the position, laid out on the screen. */
  View row(int _position) {
    final RecyclerView list = list();
    // `scrollToPosition` only requests a layout, and until one runs the holder for a far position
    // does not exist.
    list.scrollToPosition(_position);
    // Lays the list out at once, as the next frame would.
    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    // This is null for any position the layout did not bind, hence the assertion.
    final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(_position);
    assertNotNull("row " + _position + " is not shown", holder);
    return holder.itemView;
  }

  /** The text of the view with the id in the row at the position. */
  String text(int _position, int _id) {
    return ((TextView) row(_position).findViewById(_id)).getText().toString();
  }

  /** The titles the rows show. */
  List<String> rows() {
    // With no adapter yet the result is empty, which lets `open`'s wait keep polling. Each title
    // is read through `row`, so every row is scrolled to and laid out in turn.
    final RecyclerView.Adapter adapter = list().getAdapter();
    final List<String> rows = new ArrayList<>();

    for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
      rows.add(text(i, R.id.title));
    }

    return rows;
  }

  /** Long-presses the row and picks the context menu entry with the title, as a person would. */
  void choose(int _position, int _title) {
    // The long click must be handled. The newest dialog is then taken as the context menu and must
    // be an `AlertDialog` whose list items are `MenuItem`s.
    assertTrue(row(_position).performLongClick());
    final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    final String title = app.getString(_title);
    final List<String> titles = new ArrayList<>();

    for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
      titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
    }

    assertTrue(title + " is not among " + titles, titles.contains(title));
    shadowOf(menu).clickOnItem(titles.indexOf(title));
    // Runs what the click posted to the main looper before the test checks its result.
    Broadcasts.idle();
  }

  /** What the screen shows: its title, its controls and its rows. */
  String describe() {
    // The summary `await` prints when it times out: the toolbar title, every visible leaf control
    // with an id (with its text when it shows text), then each row numbered from 1 with any status
    // in brackets.
    final StringBuilder text = new StringBuilder("title: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append("\ncontrols:");
    describe(activity.findViewById(R.id.music_controls), text);
    final RecyclerView.Adapter adapter = list().getAdapter();
    text.append("\nrows:");

    for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
      final String status = text(i, R.id.status);
      text.append("\n  ").append(i + 1).append(". ").append(text(i, R.id.title)).append(status.isEmpty() ? "" : " (" + status + ")");
    }

    return text.toString();
  }

  private void describe(View _view, StringBuilder _text) {
    // View groups are walked but never listed themselves, even with an id. A leaf is listed by its
    // own visibility only, so a visible child of a hidden group still appears.
    if (_view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) {
        describe(((ViewGroup) _view).getChildAt(i), _text);
      }
    } else if (_view.getVisibility() == View.VISIBLE && _view.getId() != View.NO_ID) {
      final String name = app.getResources().getResourceEntryName(_view.getId());
      _text.append(" [").append(_view instanceof TextView ? name + ": " + ((TextView) _view).getText() : name).append(']');
    }
  }

  @Override
  public void close() {
    // Skipped when `destroy` already ran, so a test that destroyed the screen itself is not
    // destroyed twice.
    if (activity != null && !activity.isDestroyed()) {
      controller.pause().stop().destroy();
    }

    // Their receivers are on LocalBroadcastManager, which outlives a test.
    made.forEach(ServiceController::destroy);
    server.close();
    // The selector is put back last, after the server it pointed at is closed.
    ProxySelector.setDefault(proxies);
  }

  /** The screens of the list, or only the one that -Dscreen names. */
  static List<Object[]> only(List<Object[]> _screens) {
    final String screen = System.getProperty("screen");
    // `parameters[1]` is the prefix. With `-Dscreen=Audio474332` only that row runs; with the
    // property unset every row runs.
    return _screens.stream().filter(parameters -> screen == null || screen.equals(parameters[1])).collect(Collectors.toList());
  }
}
