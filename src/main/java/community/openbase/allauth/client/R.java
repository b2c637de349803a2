package community.openbase.allauth.client;

public final class R {
  private R() {}
}
