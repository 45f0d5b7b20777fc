#!/bin/sh
# Build steps that Maven has no plugin for; run before mvn. Many androidx POMs list AAR-only modules
# as jars: each is fetched as an aar and stored under the jar's name too. Then the AARs' classes go
# into target/classes, and Debian's aapt makes R for the app and the AARs.
set -e
for pass in 1 2 3; do
  missing=$(mvn -B -q dependency:resolve | grep 'not be resolved' | grep -o 'androidx[^ ,]*:jar:[^ ,:]*' | sort -u) || true
  [ -n "$missing" ] || break
  for m in $missing; do
    g=${m%%:*} a=$(echo $m | cut -d: -f2) v=${m##*:}
    mvn -B -q dependency:get -Dtransitive=false -Dartifact=$g:$a:$v:aar
    f=~/.m2/repository/$(echo $g | tr . /)/$a/$v/$a-$v
    cp $f.aar $f.jar
  done
done
rm -rf target/aars target/aar target/gen
mvn -B -q dependency:copy-dependencies -DincludeGroupIds=androidx -DoutputDirectory=target/aars
cd target
mkdir -p aar gen classes
for f in $(ls aars | sort); do
  d=aar/${f%.*}
  unzip -qo aars/$f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' $d/res/values/values.xml 2>/dev/null || true
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk --extra-packages ${pkgs#:}
javac -nowarn -d classes $(find gen -name R.java)
