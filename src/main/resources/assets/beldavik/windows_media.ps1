# Windows media helper for BeldaVik.
# WindowsMediaSource copies this script out of the mod jar and runs it with the game's pid and a
# work directory. About once a second it prints one JSON line on stdout describing what is playing
# (or {"none":true}), and it carries out playback commands that the mod writes to
# <WorkDir>\command.txt. It ends by itself once the game process is gone.
param([int]$ParentPid, [string]$WorkDir)

$ErrorActionPreference = 'Stop'
[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false

# The only mention of the music player: its session is preferred when there are several.
$preferredApp = 'Spotify'

Add-Type -AssemblyName System.Runtime.WindowsRuntime
$managerType = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType = WindowsRuntime]
$propsType = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties, Windows.Media.Control, ContentType = WindowsRuntime]
$streamType = [Windows.Storage.Streams.IRandomAccessStreamWithContentType, Windows.Storage.Streams, ContentType = WindowsRuntime]

# The generic AsTask(IAsyncOperation<T>) overload, used to wait on WinRT async calls.
$asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
    $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and
    $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' } | Select-Object -First 1

function Await($op, [Type]$type) {
    $task = $asTask.MakeGenericMethod($type).Invoke($null, @($op))
    [void]$task.Wait(-1)
    $task.Result
}

function Emit($obj) {
    [Console]::Out.WriteLine(($obj | ConvertTo-Json -Compress))
    [Console]::Out.Flush()
}

function Pick-Session($manager) {
    $sessions = @($manager.GetSessions())
    $preferred = $sessions | Where-Object { $_.SourceAppUserModelId -match $preferredApp } | Select-Object -First 1
    if ($preferred) { return $preferred }
    $current = $manager.GetCurrentSession()
    if ($current) { return $current }
    $sessions | Select-Object -First 1
}

# Saves the session's thumbnail as cover-<hash>.jpg in the work directory; "" when there is none.
# The decoder on the Java side goes by content, so a PNG under a .jpg name still loads.
function Save-Cover($props, [string]$id) {
    if ($null -eq $props.Thumbnail) { return '' }
    $sha = [System.Security.Cryptography.SHA1]::Create()
    $hash = -join ($sha.ComputeHash([System.Text.Encoding]::UTF8.GetBytes($id))[0..7] | ForEach-Object { $_.ToString('x2') })
    $path = Join-Path $WorkDir "cover-$hash.jpg"
    # Covers of earlier tracks are dropped so the work directory doesn't fill up.
    Get-ChildItem -LiteralPath $WorkDir -Filter 'cover-*.jpg' | Where-Object { $_.FullName -ne $path } |
        Remove-Item -Force -ErrorAction SilentlyContinue
    $winStream = Await ($props.Thumbnail.OpenReadAsync()) $streamType
    $in = [System.IO.WindowsRuntimeStreamExtensions]::AsStreamForRead($winStream)
    $out = [System.IO.File]::Create($path)
    try { $in.CopyTo($out) } finally { $out.Dispose(); $in.Dispose() }
    $path
}

$manager = Await ($managerType::RequestAsync()) $managerType
$commandFile = Join-Path $WorkDir 'command.txt'
$lastId = $null
$artwork = ''

while (Get-Process -Id $ParentPid -ErrorAction SilentlyContinue) {
    try {
        $session = Pick-Session $manager

        if (Test-Path -LiteralPath $commandFile) {
            $command = "$(Get-Content -LiteralPath $commandFile -Raw)".Trim()
            Remove-Item -LiteralPath $commandFile -Force
            if ($session) {
                switch ($command) {
                    'playpause' { [void](Await ($session.TryTogglePlayPauseAsync()) ([bool])) }
                    'next'      { [void](Await ($session.TrySkipNextAsync()) ([bool])) }
                    'previous'  { [void](Await ($session.TrySkipPreviousAsync()) ([bool])) }
                }
            }
        }

        $props = if ($session) { Await ($session.TryGetMediaPropertiesAsync()) $propsType }
        if (-not $props -or [string]::IsNullOrEmpty($props.Title)) {
            Emit @{ none = $true }
        } else {
            $id = "$($session.SourceAppUserModelId)|$($props.Title)|$($props.Artist)"
            # Written once per track; players often attach the thumbnail a moment after the title,
            # so a track still without a cover tries again while one is offered.
            if ($id -ne $lastId -or ($artwork -eq '' -and $props.Thumbnail)) {
                $lastId = $id
                try { $artwork = Save-Cover $props $id } catch { $artwork = '' }
            }

            $timeline = $session.GetTimelineProperties()
            $playing = "$($session.GetPlaybackInfo().PlaybackStatus)" -eq 'Playing'
            $duration = [long]($timeline.EndTime - $timeline.StartTime).TotalMilliseconds
            $position = [long]$timeline.Position.TotalMilliseconds
            if ($playing) {
                # The timeline is only updated now and then; move it forward to now.
                $elapsed = [long]([DateTimeOffset]::Now - $timeline.LastUpdatedTime).TotalMilliseconds
                if ($elapsed -gt 0 -and ($duration -le 0 -or $elapsed -lt $duration)) { $position += $elapsed }
            }
            if ($duration -gt 0 -and $position -gt $duration) { $position = $duration }

            Emit ([ordered]@{
                id = $id; title = "$($props.Title)"; artist = "$($props.Artist)"; album = "$($props.AlbumTitle)"
                duration = $duration; position = $position; playing = $playing; artwork = "$artwork"
            })
        }
    } catch {
        try { Emit @{ none = $true } } catch { }
    }
    Start-Sleep -Milliseconds 1000
}
